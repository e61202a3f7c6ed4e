/*
 * Manages per-cluster feature switches: it stores them in the t_monitor_govern_config table keyed
 * by cluster and switch key, mirrors each one to its own ZooKeeper child node, and applies them as
 * JVM system properties. When the class loads, a daemon thread subscribes to ZooKeeper changes
 * under the govConfig path, copies each change into a system property, and loads the table rows
 * into properties if the database is configured. The HTTP handler reports that switches are
 * disabled while no database is configured. Otherwise it optionally saves the posted switches,
 * then reads every row back, returns the recognised ones, and reapplies them locally.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.eye.api.config.vo.GovConfigInfo;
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
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class GovernConfigHandler extends AbstractHttpHandler {
    private static final OpLogger opLogger = OpLogManager.getLogger();
    /**
     * Log日志对象
     */
    private static Log log = LogFactory.getLog(GovernConfigHandler.class);

    static {
        // Runs at class load. The work happens on a daemon thread, so class initialization does
        // not wait on ZooKeeper or the database, and the thread does not keep the JVM alive.
        initGovConfigInfo();
    }

    private static void initGovConfigInfo() {
        Thread thread = new Thread(() -> {
            var zkConfig = new ZookeeperConfiguration(EyeZkFactory.getZKUrl(), getRootPath());
            // 添加监听事件
            zkConfig.addConfigurationChangeListener((k, v) -> {
                System.setProperty((String) k, (String) v);
                log.info("收到功能开关改变事件： key: {} ,value: {}", k, v);
            });
            // Table rows are loaded only once, at startup, after the listener is attached. Without
            // a configured database, only ZooKeeper events set properties.
            if (DBHelper.dbIsConfigured()) {
                Map<String, String> govConfigMap = getGovConfigMap();
                for (Map.Entry<String, String> entry : govConfigMap.entrySet()) {
                    System.setProperty(entry.getKey(), entry.getValue());
                }
            }
        });
        thread.setName("initGovConfigInfo");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * If a key appears more than once, the last row read wins in the map.
     */
    private static Map<String, String> getGovConfigMap() {
        Map<String, String> map = new HashMap<>(8);
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fgovkey,fgovvalue from t_monitor_govern_config  where fclustername = ?";
        List<Serializable> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, new String[]{Instance.getClusterName()});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
        for (Result row : rows) {
            String govkey = row.getString("fgovkey");
            String govValue = row.getString("fgovvalue");
            map.put(govkey, govValue);
        }
        return map;
    }

    private static String getRootPath() {
        String hosts = EyeZkFactory.getZKUrl();
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/config/govConfig";
    }

    /**
     * Creates the node, with its parents, or overwrites its data. Failures are only logged, so the
     * caller carries on even if ZooKeeper was not updated.
     */
    private static void saveZK(String childrenPath, String govValue) {
         try {
            CuratorFramework client = EyeZkFactory.getZKClient();
            Stat exists = client.checkExists().forPath(childrenPath);
            if (exists == null) {
                client.create().creatingParentContainersIfNeeded()
                        .withMode(CreateMode.PERSISTENT)
                        .forPath(childrenPath, govValue.getBytes(StandardCharsets.UTF_8));
            } else {
                client.setData().forPath(childrenPath, govValue.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log.error("zk modify gov config error", e);
        }
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        var response = new ApiResponse<>();
        try {
            Map<String, Object> returnMap = new HashMap<>(2);
            // This early path writes its own response and returns, skipping the write at the end
            // of the method.
            if (!DBHelper.dbIsConfigured()) {
                response.setCode(0);
                returnMap.put("enable", "false");
                response.setData(returnMap);
                opLogger.opLog(exchange, OpType.OPEN, "功能开关", "功能开关功能未开启");
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            //获取前台传过来的参数
            GovConfigInfo paramInfo = ExchangeVueUtils.parseJsonFromPost(exchange, GovConfigInfo.class);
            //判断是否是修改功能开关的请求
            int requestType = paramInfo.getRequestType();
            // The update runs before the query, so the returned map and the applied properties
            // reflect the saved values.
            if (requestType == 2) {
                updateGovConfigInfo(paramInfo);
            }
            //查询数据库
            DBRequest dbRequest = new DBRequest();
            List<Serializable> queryList = new ArrayList<>(3);
            StringBuilder querySqlBuilder = new StringBuilder();
            String querySql = null;
            querySql = querySqlBuilder.append("select fgovkey,fgovvalue from t_monitor_govern_config  where fclustername = ?").toString();
            Collections.addAll(queryList, new String[]{Instance.getClusterName()});
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            Map resultMap  = new HashMap<>(retunList.size());
            for (Result row: retunList){
                String govKey = row.getString("fgovkey");
                String govvalue = row.getString("fgovvalue");
                // conversionKey maps the stored key to the key used in the response. Rows whose
                // key does not map are left out of the response and are not applied.
                String mapKey = GovConfigInfo.conversionKey(govKey);
                if (StringUtils.isNotEmpty(mapKey)){
                    resultMap.put(mapKey, govvalue);
                }
                //同步到本地系统变量中，方便在不同节点上可以同步即时生效
                if ( StringUtils.isNotEmpty(mapKey) && StringUtils.isNotEmpty(govvalue)) {
                    System.setProperty(govKey,govvalue);
                }
            }

            returnMap.put("govConfigInfo", resultMap);
            response.setCode(0);
            response.setData(returnMap);
            addOpLog(exchange, requestType);
        }catch (Exception e){
            log.error("GovernConfigHandler handle0 exception", e);
            response.setCode(-1);
            response.setMsg(BosRes.get("bos-eye", "RpcConfigHandler_1", "查询异常，异常信息：" + e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * One DBRequest is reused, and each entry sets its query, insert and update parts again. The
     * first failed save stops the loop: earlier entries stay saved and mirrored, later ones get
     * neither.
     */
    private void updateGovConfigInfo(GovConfigInfo govConfigInfo) throws Exception {
        //转化成数据库需要的map对象
        Map<String, String> govMap =  GovConfigInfo.objToMap(govConfigInfo);
        DBRequest dbRequest = new DBRequest();
        //遍历数据，判断表中对应的这条数据是否存在，存在就更新，不存在就insert
        for (Map.Entry<String, String> entry : govMap.entrySet()) {
            String govKey = entry.getKey();
            String querySql = "select fid from t_monitor_govern_config where fclustername = ? and fgovkey = ?";
            List<Serializable> queryList = new ArrayList<>(2);
            Collections.addAll(queryList, new String[]{Instance.getClusterName(), govKey});
            String insertSql = "insert into t_monitor_govern_config values(?,?,?,?,?)";
            List<Serializable> insertList = new ArrayList<>(5);
            // The insert has no column list, so its values depend on the table's column order: id,
            // cluster, key, value, time.
            Collections.addAll(insertList, new Serializable[]{ID.genLongId(), Instance.getClusterName(), govKey, entry.getValue(), LocalDateTime.now()});
            String updateSql= "update t_monitor_govern_config set fgovvalue= ?,fupdatetime = ? where fclustername = ? and fgovkey = ?";
            List<Serializable> updateList = new ArrayList<>(4);
            Collections.addAll(updateList, new Serializable[]{entry.getValue(), LocalDateTime.now(), Instance.getClusterName(), govKey});
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
            boolean isSuccess = MetadataFactory.getStatement().execute(dbRequest);
            if(!isSuccess){
                log.warn("GovernConfigHandler.updateGovConfigInfo保存数据库未成功，数据不会向Zk写入");
                return;
            }
            // 保存数据库成功之后，保存到ZK中
            String parentPath = GovernConfigHandler.getRootPath();
            StringBuilder sb = new StringBuilder();
            // Each switch gets its own child node named by its key, which is what the startup
            // listener reports as a key/value change.
            String childrenPath = sb.append(parentPath).append('/').append(govKey).toString();
            GovernConfigHandler.saveZK(childrenPath, entry.getValue());
        }
    }

    private void addOpLog(HttpExchange exchange, int requestType) {
        // Type 1 is logged as opening the page and type 2 as an edit; other types write no log
        // entry.
        if (requestType == 1) {
            opLogger.opLog(exchange, OpType.OPEN, "功能开关", "打开功能开关页面");
        }
        if (requestType == 2) {
            opLogger.opLog(exchange, OpType.EDIT, "功能开关", "修改功能开关");
        }
    }
}
