/*
 * Serves temp table pool monitoring over HTTP. handle0 picks an operation from the opt parameter,
 * runs it, and writes the returned ApiResponse as JSON. One operation reports whether the new temp
 * table version is active. The other, which is also the fallback, returns pool metrics and can add
 * the pool configuration. Metrics come from the local PKTempTableMXBeanImpl singleton, or in
 * cluster mode from every node: the local node is read in-process and each other node is asked
 * over HTTP at its pktemptable path. Nodes that fail or answer with a nonzero code are left out of
 * the result, and the request itself still succeeds.
 */
package kd.bos.eye.api.pktemptable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableConfigSnapshot;
import kd.bos.db.pktemptable.metric.PKTempTableMXBeanImpl;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.ClusterService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.eye.util.EyeUrlUtils;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查看临时表池
 *
 */
public class PKTempTableHandler extends AbstractHttpHandler {

  private static final Logger log = LoggerFactory.getLogger(PKTempTableHandler.class);
  private final ClusterService clusterService = ClusterService.getInstance();
  /**
   * Jackson mapper kept for the handler's lifetime and used only in get to parse remote node
   * responses.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Maps opt values to operations; filled in the constructor and only read afterwards, once per
   * request.
   */
  private final Map<String, Handle<ApiResponse<?>>> mapping = new HashMap<>();
  /**
   * Operation used when opt is absent or not a key in mapping, so a request with no parameters
   * returns local metrics.
   */
  private final Handle<ApiResponse<?>> defaultHandle = this::queryMetric;

  public PKTempTableHandler() {
    // Keys are matched exactly by HashMap lookup, so opt=CheckVersion does not match and falls
    // through to queryMetric.
    mapping.put("checkVersion", this::checkNewVersion);
    mapping.put("queryMetric", this::queryMetric);
  }

  @Override
  protected void handle0(HttpExchange exchange) throws IOException {
    Map<String, String> params = getParams(exchange, false);
    String opt = params.get("opt");
    // HashMap accepts a null key lookup, so a missing opt returns null here and takes the default
    // branch below.
    Handle<?> handle = mapping.get(opt);
    if (handle == null) {
      handle = defaultHandle;
    }
    // The operation's ApiResponse is turned into a JSON string by JSONUtils and written as the
    // body, whichever operation ran.
    writeJson(JSONUtils.toString(handle.doHandle(exchange)), exchange);
  }

  /**
   * Builds the configuration rows for the browser view. Each of the 24 entries pairs a localized
   * label (a bos-eye bundle key with Chinese default text), the configuration key name, and its
   * current value. All values come from the one object returned by the single getConfig call on
   * the first line. The list keeps the order of the add calls.
   */
  private List<PKTempTableConfigVO> getConfigList() {
    PKTempTableConfigSnapshot config = PKTempTableMXBeanImpl.getInstance().getConfig();
    List<PKTempTableConfigVO> voList = new ArrayList<>(16);
    // 是否启用性能监控
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_1", "启用性能统计"), "db.temptable.metric",
            config.isMetric()));
    // 是否启用临时表复用
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_2", "启用临时表复用"), "db.temptable.reuse",
            config.isReuse()));
    // 临时表池大小
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_3", "临时表池大小"), "db.temptable.table_size",
        config.getTableSize()));
    // 临时表池最大值
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_4", "临时表池最大值"), "db.temptable.max_table_size",
            config.getMaxTableSize()));
    // BigString临时表池大小
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_5", "BigString临时表池大小"), "db.temptable.big_string_table_size",
        config.getBigStringTableSize()));
    // 创建临时表线程数
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_6", "创建临时表线程数"), "db.temptable.produce_thread_count",
        config.getProduceThreadCount()));
    // 重用临时表线程数
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_7", "重用临时表线程数"), "db.temptable.reuse_thread_count",
        config.getReuseThreadCount()));
    // 临时表借出超时时间(单位:分钟)
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_8", "临时表借出超时时间(单位:分钟)"), "db.temptable.table_use_timeout_minute",
            config.getTableUseTimeoutMinute()));
    // BigString临时表字段长度
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_9", "BigString临时表字段长度"), "db.temptable.big_string_length",
        config.getBigStringLength()));
    // 临时表超时清理时间（单位:分钟）
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_10", "临时表超时清理时间（单位:分钟）"), "db.temptable.table_clear_timeout_minute",
            config.getTableClearTimeoutMinute()));
    // MySQL使用Memory引擎
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_11", "MySQL使用Memory引擎"), "db.temptable.mysql_use_memory_engine",
            config.isMysqlUseMemoryEngine()));
    // MySQL使用LoadDataInfile
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_12", "MySQL使用LoadDataInfile"), "db.temptable.mysql_use_load_infile",
            config.isMysqlUseLoadInfile()));
    // 临时表索引
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_13", "临时表索引"), "db.temptable.with_index",
            config.isTempWithIndex()));
    // 校验表是否存在(建议仅在研发环境开启)
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_14", "校验表是否存在(建议仅在研发环境开启)"), "db.temptable.always_valid",
        config.isAlwaysValid()));
    // 记录跟踪异常日志
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_15", "记录跟踪异常日志"), "db.temptable.log_runtime_exception",
        config.isLogRuntimeException()));
    // 记录插入数据堆栈阈值
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_16", "记录插入数据堆栈阈值"), "db.temptable.log_stack_threshold",
        config.getLogStackThreshold()));
    // 启用主键索引
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_17", "启用主键索引"), "db.temptable.table_create_with_pk",
        config.isTableCreateWithPk()));
    // 删除表重试间隔(单位:分钟)
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_18", "删除表重试间隔(单位:分钟)"), "db.temptable.drop_retry_timeout_minute",
        config.getDropRetryTimeoutMinute()));
    // SQLServer使用bulk
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_19", "SQLServer使用bulk"), "db.temptable.sql_server_use_bulk",
        config.isSqlServerUseBulk()));
    // 启用事务内临时表重用
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_20", "启用事务内临时表重用"), "db.temptable.tx_temptable_reuse",
        config.isTxTempTableReuse()));
    // 事务内临时表最大数
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_21", "事务内临时表最大数"), "db.temptable.tx_temptable_maxsize",
        config.getTxTempTableMaxSize()));
    // 事务内重用临时表清理数据阈值
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_22", "事务内重用临时表清理数据阈值"), "db.temptable.tx_temptable_clean_threshold",
        config.getTxTempTableCleanThreshold()));
    // 删除表超时时间(单位:秒)
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_23", "删除表超时时间(单位:秒)"), "db.temptable.drop_timeout_second",
        config.getDropTimeoutSecond()));
    // truncate表超时时间(单位:秒)
    voList.add(new PKTempTableConfigVO(BosRes.get("bos-eye", "PKTempTableHandler_24", "truncate表超时时间(单位:秒)"), "db.temptable.truncate_timeout_second",
        config.getTruncateTimeoutSecond()));
    return voList;
  }

  /**
   * Sets response.getData().setMetric to one entry per node that answered, in the order from
   * getSortedNodeInfo. The data object must already be attached to response, as queryMetric does.
   * For example, if one of three nodes times out, the list has two entries.
   */
  private void requestAndMerge(HttpExchange exchange, ApiResponse<PKTempTableResponseData> response) {
    ArrayList<EyeNodeInfo> nodes = clusterService.getSortedNodeInfo();
    List<PKTempTableResponseMetricVO> metrics = new ArrayList<>(nodes.size());
    // Path relative to a node's monitor URL; get appends it to each remote node's base URL to
    // reach this handler there.
    String path = EyeUrlUtils.getHomeUrl(exchange, null) + "pktemptable/";
    for (EyeNodeInfo node : nodes) {
      PKTempTableResponseMetricVO vo = get(path, node);
      if (vo != null) {
        metrics.add(vo);
      }
    }
    response.getData().setMetric(metrics);
  }

  /**
   * Returns one node's metric, or null if it cannot be had. The current instance is found by a
   * case-insensitive id match and read straight from its MXBean, which avoids an HTTP call to
   * itself. Other nodes are called with the EyeProxyHandler header pair, and 500 and 1000 are
   * passed as the numeric arguments of EyeHttpClients.get.
   */
  private PKTempTableResponseMetricVO get(String path, EyeNodeInfo node) {
    if (node.getInstanceId().equalsIgnoreCase(Instance.getInstanceId())) {
      return PKTempTableResponseMetricVO
              .ofMXBean(Instance.getInstanceId(), PKTempTableMXBeanImpl.getInstance());
    }
    try {
      HashMap<String, String> proxyHeader = new HashMap<>();
      proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
      String url = node.getMonitorUrl(false) + path;
      String response = EyeHttpClients.get(url, proxyHeader, 500, 1000);
      try {
        ApiResponse<PKTempTableResponseData> rsp = objectMapper
                .readValue(response, new TypeReference<ApiResponse<PKTempTableResponseData>>() {
                });
        // A nonzero code means the remote side reported failure. It is logged with the URL and
        // message, and the node is skipped.
        if (rsp.getCode() != 0) {
          log.warn("Monitor to get node:{} pktemptable metric fail;requestUrl={} , msg={}", node.getInstanceId(), url,
              rsp.getMsg());
          return null;
        }
        // Takes the first metric entry. A remote node answering in local mode sends exactly one
        // entry, its own.
        return rsp.getData().getMetric().get(0);
      } catch (Exception ex) {
        log.warn("Monitor to get node:{} pktemptable metric fail,parse response fail.", node.getInstanceId());
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reports only PKTempTableConfig.isNewVersion() under the key newVersion and ignores the
   * exchange; the body's data looks like {"newVersion": true}.
   */
  private ApiResponse<Map<String, Boolean>> checkNewVersion(HttpExchange exchange) {
    ApiResponse<Map<String, Boolean>> response = new ApiResponse<>();
    Map<String, Boolean> result = new HashMap<>(8);
    result.put("newVersion", PKTempTableConfig.isNewVersion());
    response.setData(result);
    return response;
  }

  /**
   * The cluster and browser flags are true only for the text "true" in any letter case; any other
   * value, or a missing one, means false. For example, browser=true gives the configuration list
   * plus a one-element metric list for this instance. cluster=TRUE gives metrics from every
   * reachable node and no configs.
   */
  private ApiResponse<PKTempTableResponseData> queryMetric(HttpExchange exchange) {
    Map<String, String> params = getParams(exchange, false);
    boolean cluster = "true".equalsIgnoreCase(params.get("cluster"));
    boolean browser = "true".equalsIgnoreCase(params.get("browser"));
    ApiResponse<PKTempTableResponseData> response = new ApiResponse<>();
    PKTempTableResponseData data = new PKTempTableResponseData();
    // Data is attached before it is filled because requestAndMerge writes through
    // response.getData() instead of receiving the data object.
    response.setData(data);
    if (browser) {
      data.setConfigs(getConfigList());
    }
    if (cluster) {
      requestAndMerge(exchange, response);
    } else {
      data.setMetric(Lists.newArrayList(PKTempTableResponseMetricVO
              .ofMXBean(Instance.getInstanceId(), PKTempTableMXBeanImpl.getInstance())));
    }
    return response;
  }

  /**
   * Signature shared by the mapping entries: each takes the exchange and returns the object to
   * serialize. The type parameter lets method references with different ApiResponse payloads be
   * stored as ApiResponse<?>.
   */
  @FunctionalInterface
  interface Handle<T> {

    T doHandle(HttpExchange exchange);
  }

}
