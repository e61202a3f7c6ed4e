/*
 * Collects every cluster node's health by calling each node's /monitor0/nodehealth in turn, in the
 * order ClusterNodeUtils sorts them, and returns one JSON object keyed by instance id. Each call
 * carries the cluster proxy header and allows 5 s to connect and 10 s to read.
 */
package kd.bos.monitor.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.util.JSONUtils;
import kd.bos.util.MonitorHttpClients;

/**
 * The health of every node of the cluster, each from its /monitor0/nodehealth, by instance id
 * (JSON); a node that doesn't answer shows the error.
 */
public class ClusterNodeHealthHandler extends AbstractHttpHandler {

	/**
	 * context is not used.
	 */
	public ClusterNodeHealthHandler(String context) {
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		Map<String, String> header = new HashMap<>();
		header.put(ProxyHandler.PROXY_HEADER_KEY, ProxyHandler.PROXY_HEADER_VALUE);
		// LinkedHashMap keeps the sorted node order in the output.
		Map<String, Object> all = new LinkedHashMap<>();
		for (NodeInfo node : ClusterNodeUtils.getSortedNodeInfos()) {
			try {
				all.put(node.getInstanceId(), JSONUtils.cast(MonitorHttpClients.get(node.getMonitorUrl(false) + "/monitor0/nodehealth", header, 5000, 10000), Map.class));
			} catch (IOException e) {
				all.put(node.getInstanceId(), "error: " + e.getMessage());
			}
		}
		writeJson(JSONUtils.toString(all), exchange);
	}
}
