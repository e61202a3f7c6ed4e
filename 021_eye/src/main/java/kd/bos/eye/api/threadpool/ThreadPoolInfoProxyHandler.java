/*
 * Serves a thread-pool query across the cluster. Each eligible node's monitor endpoint is called
 * for its pool list, and the combined list is narrowed by pool name and then by region. The
 * current threshold settings are returned alongside the list. A static initializer registers one
 * hook object for three threshold config keys. Before a save, the hook checks the value's range;
 * after a save, it writes the value into the static thresholds of ThreadPoolStrategyImpl, so the
 * new value takes effect in this JVM.
 */
package kd.bos.eye.api.threadpool;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.config.UnifiedConfigHandler;
import kd.bos.eye.api.config.service.UnifiedConfigHookService;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.util.HttpClients;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class ThreadPoolInfoProxyHandler extends AbstractHttpHandler {
    private static Log logger = LogFactory.getLog(ThreadPoolInfoProxyHandler.class);

    public static final String KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD = "priority.threadpool.maxsize.max";
    public static final String KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD = "priority.threadpool.overflow.max";
    public static final String PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD_DEFAULT="50";
    public static final String KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD = "priority.threadpool.tasktype.queuesize.max";
    public static final String PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD_DEFAULT = "1000";
    public static final String msg_tip_max_thread_number = "请输入大于等于1且小于等于5000的正确数字";

    public static final String KEY_THRESHOLD_CONFIG_THRESHOLD_HOOK = "topoAnalysisThresholdHook";

    static {
        ConfigHook hook = new ConfigHook();
        UnifiedConfigHandler.registHookService(KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD, hook);
        UnifiedConfigHandler.registHookService(KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD, hook);
        UnifiedConfigHandler.registHookService(KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD, hook);
    }

    private static final String REQUEST_PATH = "/monitor/eye/threadpool/getThreadPool";
    /**
     * Read once, at class load, from the monitor.proxy.readtimeout system property, with a default
     * of 60. A non-numeric value makes class initialization fail.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    @Override
    public void handle0(HttpExchange exchange) throws IOException{
        ApiResponse response = new ApiResponse();
        JSONObject result = new JSONObject();
        String msg = "success";
        // Receives the filtered result only at the end of the try block. Any exception therefore
        // leaves it empty, and the response still carries an empty pools list.
        List<ThreadPoolInfo> retList = new ArrayList<>(10);
        int code = 0;
        try{
            // 获取查询条件
            ThreadPoolQueryForm queryForm = ExchangeVueUtils.parseJsonFromPost(exchange, ThreadPoolQueryForm.class);
            List<EyeNodeInfo> list = EyeConfig.getSortedNodeList();
            List<ThreadPoolInfo> tempList = new ArrayList<>(10);
            for(EyeNodeInfo nodeInfo : list){
                // Skips gateway nodes. It also skips, by plain substring match, nodes whose host
                // address does not contain the ipPort filter. When an app name is given, it skips
                // nodes whose app name does not contain that name, ignoring case. An empty ipPort
                // matches every node.
                if(nodeInfo.isGateWay() || !nodeInfo.getHostIp().contains(queryForm.getIpPort())
                        || (StringUtils.isNotEmpty(queryForm.getAppName()) && !nodeInfo.getAppName().toLowerCase().contains(queryForm.getAppName().toLowerCase()))){
                    continue;
                }
                // 拼接后台请求路径
                String reqPath = nodeInfo.getMonitorUrl(false) + REQUEST_PATH;
                // 代理时请求头添加参数
                HashMap<String, String> proxyHeader = new HashMap<>();
                proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
                try{
                    // The timeouts passed are 100 and READ_TIME_OUT * 100, so the default of 60
                    // gives a read timeout argument of 6000. The set handler multiplies by 1000
                    // instead.
                    String str = HttpClients.get(reqPath, proxyHeader, 100, READ_TIME_OUT * 100);
                    tempList.addAll(JSONUtils.cast(str, List.class, new Class[]{ThreadPoolInfo.class}));
                } catch (Exception e){
                    // A failing node is only logged and the loop goes on. The response then holds
                    // the pools of the nodes that answered, with no sign of which nodes did not.
                    logger.error("cannot get ThreadPoolInfo from " + nodeInfo.getHostIp() +","+ e);
                }
            }

            // 根据线程池名称过滤
            final List<ThreadPoolInfo> filterList = new ArrayList<>(10);
            tempList.forEach(threadPoolInfo -> {
                // Matches pool name and then, in the next step, cloudId against region, both as
                // case-insensitive substrings; an empty filter keeps every entry. For example, the
                // name filter exec keeps a pool named ExecPool.
                if(StringUtil.isEmpty(queryForm.getThreadPoolName()) || threadPoolInfo.getPoolName().toLowerCase().contains(queryForm.getThreadPoolName().toLowerCase())){
                    filterList.add(threadPoolInfo);
                }
            });

            // 根据集群id过滤
            retList = filterList.stream().filter(s -> StringUtil.isEmpty(queryForm.getRegion()) || s.getCloudId().toLowerCase().contains(queryForm.getRegion().toLowerCase())).collect(Collectors.toList());
            //添加 maxSize   线程最大阈值, overflowMaxSize 最大溢出阈值 给页面展示
            result.put("maxSize",ConfigDbHelper.getValueByKey(KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD, String.valueOf(ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD)));
            // Like maxSize above, each threshold is read from the config database, with the live
            // static value in ThreadPoolStrategyImpl passed as the default.
            result.put("overflowMaxSize",ConfigDbHelper.getValueByKey(KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD, String.valueOf(ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD)));
            result.put("queueMaxSize",ConfigDbHelper.getValueByKey(KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD, String.valueOf(ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD)));
        } catch (Exception e){
            logger.error(e.getMessage());
            // Any failure in parsing, filtering or reading thresholds sets code -1 and a localized
            // error text with the exception message appended in brackets. The result object is
            // still sent, with whatever it already holds.
            StringBuilder stringBuilder = new StringBuilder(Resources.getString(
                    "查询线程池错误",
                    "NewThreadDumpHandler_18",
                    "bos-eye"));
            stringBuilder.append("[").append(e.getMessage()).append("]");
            msg=stringBuilder.toString();
            code=-1;
        }
        result.put("pools",retList);
        response.setCode(code);
        response.setMsg(msg);
        response.setData(result);
        writeJson(JSONUtils.toString(response),exchange);
    }

    /**
     * One instance serves all three keys and branches on the key name.
     */
    private static class ConfigHook implements UnifiedConfigHookService {

        /**
         * Returns an empty string when the value is acceptable, including for any key other than
         * the three thresholds, and otherwise a message to show. The accepted ranges are
         * inclusive: 1 to 5000 for the max thread size, 0 to 500 for overflow, and 0 to 10000 for
         * the task-type queue size. For example, 0 passes for overflow but fails for the max size.
         */
        @Override
        public String beforeSave(String key, UnifiedConfigHandler.ConfigParam configParam, HttpExchange exchange) throws Exception {
            String value = configParam.getValue();
            int cfgNormalValue = 0;
            if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD)) {
                if (!StringUtils.isNumericString(value)) {
                    return "请输入大于0且小于5000的正确数字";
                }
                cfgNormalValue = Integer.parseInt(value);
                if (cfgNormalValue < 1 || cfgNormalValue > 5000) {
                    return msg_tip_max_thread_number;
                }
            } else if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD)) {
                if (!StringUtils.isNumericString(value)) {
                    return "请输入大于0且小于500的正确数字";
                }
                cfgNormalValue = Integer.parseInt(value);
                if (cfgNormalValue < 0 || cfgNormalValue > 500) {
                    return "请输入大于0且小于500的正确数字";
                }
            } else if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD)) {
                if (!StringUtils.isNumericString(value)) {
                    return "请输入大于0且小于10000的正确数字";
                }
                cfgNormalValue = Integer.parseInt(value);
                if (cfgNormalValue < 0 || cfgNormalValue > 10000) {
                    return "请输入大于0且小于10000的正确数字";
                }
            }
            return "";
        }

        /**
         * Parses the saved value straight into the matching static threshold and does no range
         * check of its own; the bounds come from beforeSave.
         */
        @Override
        public void afterSave(String key, UnifiedConfigHandler.ConfigParam configParam, HttpExchange exchange) throws Exception {
            String value = configParam.getValue();
            if(key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD)){
                ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD = Integer.parseInt(value);
            } else if(key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD)){
                ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD = Integer.parseInt(value);
            } else if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD)){
                ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = Integer.parseInt(value);
            }

        }


    }

}
