/*
 * Serves an HTTP endpoint that lists and edits timeout values for single RPC interfaces, and keeps
 * a copy of each saved timeout in a ZooKeeper node under a root path for the current cluster. When
 * the class loads, a background thread adds a listener that copies changed ZooKeeper configuration
 * entries into JVM system properties. If a database is configured and the thread wins a
 * distributed lock, it also rebuilds the ZooKeeper children from the database table and loads the
 * current entries into system properties. Each request may first save a timeout to the database
 * and then to ZooKeeper, and it always answers with one page of interfaces and a total count.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.dlock.DLock;
import kd.bos.eye.api.config.vo.RpcConfigInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeZkFactory;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

/**
* @description: Rpc接口的超时设置
         1. 初始化zk路径, 获取所有Rpc接口的超时时间
         2. 提供接口, 用于前台修改或查询某Rpc接口的超时时间
         3. 发布到zk中
**/
public class RpcConfigHandler extends AbstractHttpHandler {

    /**
     * Shared operation logger that records when the page is opened and when a timeout is edited.
     */
    private static final OpLogger opLogger = OpLogManager.getLogger();

    private static Log log = LogFactory.getLog(RpcConfigHandler.class);


    static {
        // Runs once, when the class initializes, so the ZooKeeper sync starts as soon as the
        // handler class is first loaded.
        initRpcConfigInfo();
    }

    /**
     * 初始化zk路径, 获取所有Rpc接口的超时时间, 发布到zk中
     *
     */
    private static void initRpcConfigInfo() {
        // Work runs on a separate thread named InitRpcConfigInfo, so class initialization does not
        // wait for ZooKeeper or the database.
        new Thread(() -> {

            // The lock path is a fixed constant, so every instance that creates it competes for
            // the same lock before rebuilding the shared nodes.
            DLock dLock = DLock.create(getPath());

            try {
                CuratorFramework client = EyeZkFactory.getZKClient();

                //当前集群配置
                ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(EyeZkFactory.getZKUrl(), getRootPath());
                //监听配置项修改
                zkconfig.addConfigurationChangeListener((k, v) -> {
                    // Every change event under the root path is copied into system properties, and
                    // the casts assume keys and values are strings.
                    System.setProperty((String) k, (String) v);
                });

                // When no database is configured, this instance keeps the existing ZooKeeper nodes.
                // Only the listener above stays active.
                if (!DBHelper.dbIsConfigured()) {
                    return;
                }

                // An instance that fails to get the lock skips the rebuild and relies on the
                // listener already attached.
                if (!dLock.tryLock()) {
                    return;
                }

                //初始化值, 删除节点下的所有子节点
                try {
                    // Deleting the root and all its children first means that keys removed from
                    // the table do not survive the rebuild; a failure here is only logged and the
                    // rewrite continues.
                    client.delete().deletingChildrenIfNeeded().forPath(getRootPath());
                } catch (Exception e) {
                    log.warn("RpcConfigHandler delete child error", e);
                }

                Map<String, String> rpcConfigMap = getRpcConfigMap();
                for (Map.Entry<String, String> entry : rpcConfigMap.entrySet()) {
                    // The child node name is the map key, e.g. appId "app1" and apiName "Svc.call"
                    // give ".../rpcConfig/app1.Svc.call".
                    String childrenPath = getRootPath() + '/' + entry.getKey();

                    saveZK(childrenPath, entry.getValue());
                }

                // Copies each key the ZooKeeper configuration currently holds into system
                // properties, so values apply at startup and not only after a later change event.
                Iterator iter = zkconfig.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = zkconfig.getProperty(key);

                    System.setProperty(key, value);
                }

            } catch (Exception e) {
                log.error("RpcConfigHandler initRpcConfigInfo error", e);
            } finally {
                dLock.unlock();
            }
        }, "InitRpcConfigInfo").start();
    }

    /**
     * Builds the node-name-to-timeout map for the current cluster: the key is appId.apiName when
     * appId is non-empty, otherwise apiName alone. E.g. row ("", "Foo", "3000") gives Foo → 3000.
     * Rows that produce the same key overwrite each other, so the last one read wins.
     */
    private static Map<String, String> getRpcConfigMap() {
        Map<String, String> map = new HashMap<>(8);

        DBRequest dbRequest = new DBRequest();
        String querySql = "select fappid,fapiname,ftimeout from t_monitor_rpc_config where fclustername = ?";

        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, Instance.getClusterName());
        dbRequest.setQueryRequest(
                new DBRequest.QueryRequest(querySql, queryList));

        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
        for (Result row : rows) {
            String appId = row.getString("fappid");
            String apiName = row.getString("fapiname");
            String timeout = row.getString("ftimeout");

            if (StringUtils.isNotEmpty(appId)) {
                String key = appId + '.' + apiName;
                map.put(key, timeout);
            } else {
                map.put(apiName, timeout);
            }
        }
        return map;

    }


    /**
     * 该节点下保存Rpc接口的超时时间
     */
    private static String getRootPath() {
        // The listener, the rebuild and per-request updates all use this path, so saved nodes and
        // watched nodes stay under the same root: ZK root for the hosts, then cluster name, then
        // the fixed suffix.
        String hosts = EyeZkFactory.getZKUrl();
        return ZKFactory.getZkRootPath(hosts)
                   + Instance.getClusterName()
                   + "/runtime/monitor/config/rpcConfig";
    }

    /**
     * Upserts one node: if the node is absent, creates it as persistent with open ACL, creating
     * missing parents; otherwise overwrites its data. The timeout is stored as its UTF-8 string
     * bytes.
     */
    private static void saveZK(String childrenPath, String timeout) throws Exception {

        CuratorFramework client = EyeZkFactory.getZKClient();
        Stat exists = client.checkExists().forPath(childrenPath);
        if (exists == null) {
            client.create()
                .creatingParentContainersIfNeeded()
                .withMode(CreateMode.PERSISTENT)
                .withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                .forPath(childrenPath, timeout.getBytes(StandardCharsets.UTF_8));
        } else {
            client.setData().forPath(childrenPath, timeout.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String getPath() {
        return "/dlock/monitor/rpcConfigHandler/initRpcConfigInfo";
    }

    /**
     * Every reply is a JSON ApiResponse: code 0 with data on success, -1 with a message on any
     * exception. Without a database it replies enable=false and stops before reading the body.
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();

        try {
            Map<String, Object> returnMap = new HashMap<>(2);

            //未配置数据库则返回未初始化标识
            if (!DBHelper.dbIsConfigured()) {
                response.setCode(0);
                returnMap.put("enable", "false");
                response.setData(returnMap);
                opLogger.opLog(exchange, OpType.OPEN, "超时设置", "超时设置功能未开启");
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            RpcConfigInfo paramInfo = ExchangeVueUtils.parseJsonFromPost(exchange, RpcConfigInfo.class);
            // The page number is 1-based: offset = (page - 1) * size, so page 3 with size 20 skips
            // 40 rows.
            int page = paramInfo.getPage();
            int size = paramInfo.getSize();
            int requestType = paramInfo.getRequestType();

            //只有为查询接口详情的时候 才有字段去做模糊查询
            String queryApiName = null;
            // Request type 2 saves first and then returns the unfiltered list, so the reply
            // already shows the new value. Any other type uses apiName as a substring filter.
            if (requestType == 2) {
                //保存或更新超时时间
                updateRpcConfigInfo(paramInfo);
            } else {
                queryApiName = paramInfo.getApiName();
            }

            boolean isAppSplit = false;
            // In app-split mode only interfaces with a non-empty appId are listed. Otherwise only
            // those with an empty appId or appId 'qing' are listed. The count query applies the
            // same filter so the total matches the pages.
            if (Instance.isAppSplit()) {
                //应用拆分场景
                isAppSplit = true;
            }

            //查询当前总条目数
            int totalRows = getTotalRows(queryApiName, isAppSplit);

            DBRequest dbRequest = new DBRequest();

            String querySql = null;
            List<Object> queryList = new ArrayList<>(3);
            int offset = (page - 1) * size;
            StringBuilder querySqlBuilder = new StringBuilder();

            if (StringUtils.isEmpty(queryApiName)) {
                // The query lists interfaces from the metadata table, left-joined to saved
                // timeouts, so interfaces without a saved row still appear with a null timeout. A
                // missing update time is replaced by the first bound parameter, so those rows sort
                // after any saved ones.
                querySql = querySqlBuilder
                               .append("select top ").append(size).append(',').append(offset).append(" fapiname, fappid, ftimeout,fupdatetime from (")
                               .append("select a.fapiname,a.fappid,r.ftimeout,ISNULL(r.fupdatetime,?) as fupdatetime from t_monitor_api_metadata a left join t_monitor_rpc_config r on a.fapiname = r.fapiname and a.fappid = r.fappid ")
                               .append("where a.fclustername = ? and a.ftype = ? ")
                               .append(isAppSplit ? "and a.fappid !=''" : "and (a.fappid ='' or a.fappid = 'qing')")
                               .append(") ar").append(" ORDER BY ar.fupdatetime desc")
                               .toString();
                // Parameters are bound in placeholder order: fallback date for ISNULL, cluster
                // name, RPC type.
                Collections.addAll(queryList, LocalDate.of(2000, 1, 1), Instance.getClusterName(), MserviceAssemblyConfig.MSERVICE_RPC_TYPE);
            } else {
                querySql = querySqlBuilder
                               .append("select top ").append(size).append(',').append(offset).append(" fapiname, fappid, ftimeout,fupdatetime from (")
                               .append("select a.fapiname,a.fappid,r.ftimeout,ISNULL(r.fupdatetime,?) as fupdatetime from t_monitor_api_metadata a left join t_monitor_rpc_config r on a.fapiname = r.fapiname and a.fappid = r.fappid ")
                               .append("where a.fclustername = ? and a.ftype = ? ")
                               .append(isAppSplit ? "and a.fappid !=''" : "and (a.fappid ='' or a.fappid = 'qing')")
                               .append(" and a.fapiname like ? ")
                               .append(") ar").append(" ORDER BY ar.fupdatetime desc")
                               .toString();
                // The filter is wrapped in '%' so it matches anywhere in the name, e.g. "order"
                // becomes "%order%".
                Collections.addAll(queryList, LocalDate.of(2000, 1, 1), Instance.getClusterName(), MserviceAssemblyConfig.MSERVICE_RPC_TYPE,
                        '%' + queryApiName + '%');
            }
            dbRequest.setQueryRequest(
                    new DBRequest.QueryRequest(querySql, queryList));

            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);

            List<RpcConfigInfo> resultList = new ArrayList<>(retunList.size());

            // Fallback shown for interfaces with no saved timeout: for dubbo, the
            // dubbo.consumer.timeout property (null if unset); for feign,
            // mservice.consumer.readTimeout or "580000"; null for any other RPC type.
            String defaultTimeout = null;
            if ("dubbo".equals(MserviceAssemblyConfig.MSERVICE_RPC_TYPE)) {
                defaultTimeout = System.getProperty("dubbo.consumer.timeout");
            } else if ("feign".equals(MserviceAssemblyConfig.MSERVICE_RPC_TYPE)) {
                defaultTimeout = System.getProperty("mservice.consumer.readTimeout", "580000");
            }

            for (Result row : retunList) {
                RpcConfigInfo rpcConfigInfo = new RpcConfigInfo();
                String apiName = row.getString("fapiname");
                String timeout = row.getString("ftimeout");
                Date date = row.getDate("fupdatetime");

                rpcConfigInfo.setApiName(apiName);
                rpcConfigInfo.setAppId(row.getString("fappid"));
                rpcConfigInfo.setTimeout(StringUtils.isNotEmpty(timeout) ? timeout : defaultTimeout);
                rpcConfigInfo.setUpdateTime(date);

                resultList.add(rpcConfigInfo);
            }
            // Sorts the fetched page again in memory; this orders rows only within the page.
            dateSort(resultList);
            returnMap.put("rpcConfigList", resultList);
            returnMap.put("total", totalRows);

            response.setCode(0);
            response.setData(returnMap);

            // Only request types 1 and 2 write an operation log entry.
            addOpLog(exchange, requestType);
        } catch (Exception e) {
            log.error("RPC超时配置查询异常,异常信息:", e);
            response.setCode(-1);
            response.setMsg(BosRes.get("bos-eye", "RpcConfigHandler_1", "查询异常，异常信息：" + e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * 按更新时间降序
     */
    private void dateSort(List<RpcConfigInfo> list) {

        // Comparing time2 to time1 gives descending order; a null update time counts as 0, so such
        // rows go last.
        list.sort((o1, o2) -> {
            Long time1;
            if (o1.getUpdateTime() == null) {
                time1 = 0L;
            } else {
                time1 = o1.getUpdateTime().getTime();
            }

            Long time2;
            if (o2.getUpdateTime() == null) {
                time2 = 0L;
            } else {
                time2 = o2.getUpdateTime().getTime();
            }
            return Long.compare(time2, time1);
        });
    }


    /**
     * Counts interfaces with the same cluster, RPC type and appId filter as the page query, plus
     * the optional name filter. In the filtered branch the LIKE placeholder comes before the
     * appended appId clause, which has no placeholders, so the three parameters line up.
     */
    private int getTotalRows(String queryApiName, boolean isAppSplit) {
        StringBuilder querySqlBuilder = new StringBuilder();
        String querySql = null;
        DBRequest dbRequest = new DBRequest();
        List<Object> queryList = new ArrayList<>(3);
        if (StringUtils.isEmpty(queryApiName)) {
            querySql = querySqlBuilder.append("select count(1) total ")
                           .append("from t_monitor_api_metadata a where a.fclustername = ? and a.ftype = ? ")
                           .append(isAppSplit ? "and a.fappid !=''" : "and (a.fappid ='' or a.fappid = 'qing')")
                           .toString();
            Collections.addAll(queryList, Instance.getClusterName(), MserviceAssemblyConfig.MSERVICE_RPC_TYPE);
        } else {
            querySql = querySqlBuilder.append("select count(1) total ")
                           .append("from t_monitor_api_metadata a where a.fclustername = ? and a.ftype = ? and a.fapiname like ? ")
                           .append(isAppSplit ? "and a.fappid !=''" : "and (a.fappid ='' or a.fappid = 'qing')")
                           .toString();
            Collections.addAll(queryList,
                    Instance.getClusterName(),
                    MserviceAssemblyConfig.MSERVICE_RPC_TYPE, '%' + queryApiName + '%');
        }

        dbRequest.setQueryRequest(
                new DBRequest.QueryRequest(querySql, queryList));

        List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
        // A count query returns one row, and its value is read as a string and parsed to int.
        return Integer.parseInt(retunList.get(0).getString("total"));
    }

    /**
     * Saves one timeout. A null appId becomes "" so it matches the empty fappid used by interfaces
     * in non-split mode. The lookup, insert and update requests are passed together to one execute
     * call, and ZooKeeper is written only when that call returns true.
     */
    private void updateRpcConfigInfo(RpcConfigInfo rpcConfigInfo) throws Exception {
        DBRequest dbRequest = new DBRequest();
        String apiName = rpcConfigInfo.getApiName();
        String appId = rpcConfigInfo.getAppId() == null ? "" : rpcConfigInfo.getAppId();

        String querySql = "select fid from t_monitor_rpc_config where fclustername = ? and fappid = ? and fapiname = ?";
        List<Object> queryList = new ArrayList<>(3);
        Collections.addAll(queryList,
                Instance.getClusterName(),
                appId,
                apiName);
        // Values are positional, so the insert depends on the table's column order: id, cluster,
        // appId, apiName, timeout, update time.
        String insertSql = "insert into t_monitor_rpc_config values(?,?,?,?,?,?)";
        List<Object> insertList = new ArrayList<>(6);
        Collections.addAll(insertList,
                ID.genLongId(),
                Instance.getClusterName(),
                appId,
                apiName,
                rpcConfigInfo.getTimeout(),
                LocalDateTime.now());

        String updateSql = "update t_monitor_rpc_config set ftimeout= ?,fupdatetime = ? where fclustername = ? and fappid = ? and fapiname = ?";
        List<Object> updateList = new ArrayList<>(5);
        Collections.addAll(updateList,
                rpcConfigInfo.getTimeout(),
                LocalDateTime.now(),
                Instance.getClusterName(),
                appId,
                rpcConfigInfo.getApiName());

        dbRequest.setQueryRequest(
                new DBRequest.QueryRequest(querySql, queryList));
        dbRequest.setInsertRequest(
                new DBRequest.InsertRequest(insertSql, insertList));
        dbRequest.setUpdateRequest(
                new DBRequest.UpdateRequest(updateSql, updateList));

        boolean flag = MetadataFactory.getStatement().execute(dbRequest);

        if (!flag) {
            // When execute returns false, ZooKeeper is left unchanged.
            return;
        }

        String childrenPath = null;
        String parentPath = getRootPath();

        StringBuilder sb = new StringBuilder();

        // The node name follows the same rule as getRpcConfigMap, so an edit overwrites the node
        // the startup rebuild created for that interface.
        if (StringUtils.isNotEmpty(appId)) {
            childrenPath = sb.append(parentPath).append('/')
                               .append(appId).append(".").append(rpcConfigInfo.getApiName()).toString();
        } else {
            childrenPath = sb.append(parentPath).append('/').append(rpcConfigInfo.getApiName()).toString();
        }
        saveZK(childrenPath, rpcConfigInfo.getTimeout());
    }

    private void addOpLog(HttpExchange exchange, int requestType) {

        if (requestType == 1) {
            //进入界面操作日志
            opLogger.opLog(exchange, OpType.OPEN, "超时设置", "打开超时设置页面");
        }
        if (requestType == 2) {
            //修改配置日志
            opLogger.opLog(exchange, OpType.EDIT, "超时设置", "修改超时时间");
        }
    }
}
