/*
 * Broadcasts a consumer registration for one queue to the monitor nodes listed in ZooKeeper and
 * sums up how many succeeded. For each node from ZKQueueManager.allNodes, it first filters by app
 * id when the instance is app-split. A node that already has a consumer node for the real queue
 * name counts as a success without being called; any other node gets an HTTP GET on its monitor
 * port. The result is ALL, ANYONE or NONE, chosen by comparing the success count with the total.
 */
package kd.bos.mq.support.partition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class BroadcastConsumerHttp implements BroadcastConsumer {

    private static Log logger = LogFactory.getLog(BroadcastConsumerHttp.class);

    private static final String URL = "monitor/goldeye/mqparitionmanage";

    @Override
    public String getName() {
        // Key under which the extension factory finds this implementation, as QueueMetaManager
        // does when it asks for "http".
        return "http";
    }

    @Override
    public BroadcastResType broadRegisterConsumer(String region, String queueName, String realQueueName, String appId) {
        int total = 0;
        int success = 0;
        List<JSONObject> jsonObjectList = ZKQueueManager.allNodes();
        for (JSONObject node : jsonObjectList) {
            try {
                String nodeIp = node.getString("ip");
                String monitorPort = node.getString("monitorPort");
                JSONArray jsonArray = node.getJSONArray("appIds");
                List<String> appIds = jsonArray != null ? jsonArray.toJavaList(String.class) : null;
                // When apps are split across instances, a node counts only if its appIds list
                // contains this app. A node with no appIds is skipped and not added to the total.
                if (Instance.isAppSplit()) {
                    if (!Instance.isAppSplit() || appIds == null || !appIds.contains(appId)) {
                        continue;
                    }
                }
                total++;
                if (ZKQueueManager.existMqConsumer(nodeIp, realQueueName)) {
                    success++;
                    continue;
                }
                Map<String, String> header = new HashMap<>();
                header.put(Instance.getClusterName() + "MSPTrOoNxEy", Instance.getClusterName() + "NSaAtRaAsShUaNNY");
                Map<String, Object> body = new HashMap<>();
                body.put("region", region);
                body.put("queueName", queueName);
                body.put("realQueueName", realQueueName);
                body.put("appId", appId);
                String response = HttpClientUtils.get(String.format("http://%s:%s/%s", nodeIp, monitorPort, URL), header, body);

                // Only a non-null response whose JSON code is 0 counts as a success. Any exception
                // for a node, including a parse failure, is logged, and that node stays in the
                // total but not in the success count.
                if (response != null && JSON.parseObject(response).getInteger("code") == 0) {
                    success++;
                } else {
                    logger.error("broadRegisterMqConsumer for ip:{} ,realQueueName:{} fail", nodeIp, realQueueName);
                }
            } catch (Exception e) {
                logger.error("broadRegisterMqConsumer node [{}] fail", node.toString());
            }
        }
        // For example, 3 eligible nodes with 3 successes give ALL and 3 with 1 give ANYONE. Zero
        // eligible nodes give NONE even though nothing failed.
        if (total != 0 && total == success) {
            return BroadcastResType.ALL;
        } else if (total != 0 && success != 0) {
            return BroadcastResType.ANYONE;
        } else {
            return BroadcastResType.NONE;
        }
    }
}
