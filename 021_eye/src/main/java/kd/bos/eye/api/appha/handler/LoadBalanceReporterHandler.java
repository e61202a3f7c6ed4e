/*
 * Lists every node Grocery knows, with the health that this JVM's ClusterHealth holds for that
 * node's instance id.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.httpserver.QueryHttpHandler;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;

/**
 * The health of each node as this node's load balancing sees it (-1: unknown).
 */
public class LoadBalanceReporterHandler extends QueryHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        respond(exchange, () -> {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (EyeNodeInfo node : Grocery.getAllNodeInfo()) {
                Map<String, Object> item = new LinkedHashMap<>(8);
                item.put("appName", node.getAppName());
                item.put("instanceId", node.getInstanceId());
                item.put("ip", node.getIp());
                // Health is looked up by instance id, not by ip, so two instances on one host are
                // reported separately.
                item.put("health", ClusterHealth.getHealth(node.getInstanceId()));
                nodes.add(item);
            }
            return nodes;
        });
    }
}
