/*
 * Combines this node's health figures with its keep-alive state into one JSON object for load
 * balancer checks.
 */
package kd.bos.monitor.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.util.JSONUtils;

/**
 * Whether the load balancers may send work to this node: its health and whether the cluster sees
 * it alive in Redis (JSON).
 */
public class LoadBalanceMonitorHandler extends InnerHandler {

	public LoadBalanceMonitorHandler(String context) {
		super(context);
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// health() builds a fresh map on each call, so adding a key here affects no other caller.
		Map<String, Object> map = NodeHealthHandler.health();
		// Added after the health keys, so it appears last in the JSON.
		map.put("alive", LivingServiceUtils.isInstanceAlive(MonitorConfig.getNodeInfo().getInstanceId()));
		writeJson(JSONUtils.toString(map), exchange);
	}
}
