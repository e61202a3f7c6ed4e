/*
 * Collects the plain thread dump of every cluster node, in sorted node order, into one text
 * response. Nodes are called one after another through /monitor0/threaddumpproxy with the cluster
 * proxy header, so the response can take up to the sum of the nodes' timeouts.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.service.ClusterNodeUtils;
import kd.bos.util.MonitorHttpClients;

/**
 * The thread dumps of every node of the cluster, one after the other, as text.
 */
public class ThreadDumpAllHandler extends AbstractHttpHandler {

	/**
	 * Seconds, default 120, multiplied by 1000 for the read timeout.
	 */
	private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "120"));

	public ThreadDumpAllHandler(String context) {
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		Map<String, String> header = new HashMap<>();
		header.put(ProxyHandler.PROXY_HEADER_KEY, ProxyHandler.PROXY_HEADER_VALUE);
		StringBuilder sb = new StringBuilder();
		for (NodeInfo node : ClusterNodeUtils.getSortedNodeInfos()) {
			// Each section starts with a heading such as "==== app id (ip)".
			sb.append("==== ").append(node.getAppName()).append(' ').append(node.getInstanceId()).append(" (")
					.append(node.getIp()).append(")\n");
			try {
				sb.append(MonitorHttpClients.get(node.getMonitorUrl(false) + "/monitor0/threaddumpproxy", header, 5000, READ_TIMEOUT * 1000));
			} catch (IOException e) {
				// The error text takes the node's place, so one failed node does not stop the
				// rest.
				sb.append(e.getMessage()).append('\n');
			}
		}
		write(sb.toString(), "text/plain; charset=UTF-8", 202, exchange);
	}
}
