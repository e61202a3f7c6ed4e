/*
 * Serves the registry page by listing the monitor nodes registered in ZooKeeper for the current
 * cluster, together with the cluster name, and records an operation log entry for every request.
 * handle0 always writes a JSON ApiResponse: code 0 with the node list on success, or code 1 with
 * the exception message on failure.
 */
package kd.bos.eye.api.appinfo;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * 应用服务器信息接口
 */
public class AppInfoApiHandler extends AbstractHttpHandler {

    public static final OpLogger opLogger = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        try {
            // Any failure inside getSortedNodeInfos arrives here wrapped in a RuntimeException, so
            // the message sent with code 1 is the wrapper's text.
            List<EyeNodeInfo> serverNodes = getSortedNodeInfos();
            String clusterName = Instance.getClusterName();
            response.setCode(0);
            response.setMsg("success");
            Map data = new HashMap<>(8);
            data.put("appNameList", serverNodes);
            data.put("clusterName", clusterName);
            response.setData(data);
            opLogger.opLog(exchange, OpType.OPEN, "注册中心", "打开注册中心页面");
        } catch (Exception e) {
            response.setCode(1);
            response.setMsg(e.getMessage());
            response.setData(null);
            opLogger.opLog(exchange, OpType.OPEN, "注册中心", "打开注册中心页面异常: " + e.getMessage());
        }

        String responseJson = JSONUtils.toString(response);
        writeJson(responseJson, exchange);
    }

    private final Charset charset = Charset.forName("UTF-8");

    private static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }

    private List<EyeNodeInfo> getSortedNodeInfos() {
        List<EyeNodeInfo> list = new ArrayList<>();
         try {
             String hosts = System.getProperty("configUrl");
             CuratorFramework client = ZKFactory.getZKClient(hosts);
             String path = getRootPath();
             // Each child of the nodes path holds one node's JSON, which is decoded as UTF-8 into
             // an EyeNodeInfo.
             List<String> child = client.getChildren().forPath(path);
             for (String hk : child) {
                 String json = new String(client.getData().forPath(path + "/" + hk), charset);
                 EyeNodeInfo nodeInfo = JSONUtils.cast(json, EyeNodeInfo.class, true);
                 // 以showAppName作为展示的应用名
                 nodeInfo.setAppName(nodeInfo.getShowAppName());
                 list.add(nodeInfo);
             }
             Comparator<EyeNodeInfo> byAppName = Comparator.comparing(EyeNodeInfo::getAppName);
             Comparator<EyeNodeInfo> byStartTime = Comparator.comparing(EyeNodeInfo::getStartTimestamp);
             // Groups nodes by app name and orders each group by start timestamp, earliest first;
             // for example, two nodes of one app started at 200 and 100 come out as 100, then 200.
             list.sort(byAppName.thenComparing(byStartTime));
             return list;
         } catch (Exception er) {
             throw new RuntimeException("Get monitor node error", er);
         }
    }
}
