/*
 * Fans a thread dump request out to the cluster's nodes one after another and joins the answers
 * into one JSON list. handle0 picks the nodes by the appname parameter; fetch builds each node's
 * URL, adds the cluster proxy header and decodes the answer, and NewRemoteThreadHandler also uses
 * it for a single node. A node that fails is logged and left out, so the list can be shorter than
 * the node count.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.service.ClusterNodeUtils;
import kd.bos.monitor.thread.entity.AllThreadDumpInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.MonitorHttpClients;

/**
 * The thread dump with trace information of every node of the cluster (or of the nodes of the
 * app appname), each fetched from the node's /monitor/newthreaddumpproxy with the request's other
 * filters, as one JSON list.
 */
public class NewThreadDumpHandler extends AbstractHttpHandler {

	private static final Log logger = LogFactory.getLog(NewThreadDumpHandler.class);

	/**
	 * Seconds, default 10 here; the same property also sets the timeouts of ProxyHandler2 and
	 * ThreadDumpAllHandler, whose default is 120.
	 */
	private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10"));

	/**
	 * context is not used.
	 */
	public NewThreadDumpHandler(String context) {
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String app = getParams(exchange, true).get("appname");
		List<AllThreadDumpInfo> list = new ArrayList<>();
		for (NodeInfo node : ClusterNodeUtils.getSortedNodeInfos()) {
			// Without appname every node is kept; otherwise the match is exact and case-sensitive.
			if (app == null || app.equals(node.getAppName())) {
				AllThreadDumpInfo info = fetch(node, query);
				if (info != null) {
					list.add(info);
				}
			}
		}
		writeJson(JSONUtils.toString(list), exchange);
	}

	static AllThreadDumpInfo fetch(NodeInfo node, String query) {
		Map<String, String> header = new HashMap<>();
		header.put(ProxyHandler.PROXY_HEADER_KEY, ProxyHandler.PROXY_HEADER_VALUE);
		// String.valueOf turns a null app name into "null", and the ip is not encoded. The
		// request's whole raw query follows, so an appname given by the caller appears a second
		// time, after the node's own.
		String url = node.getMonitorUrl(false) + "/monitor/newthreaddumpproxy?appname="
				+ URLEncoder.encode(String.valueOf(node.getAppName()), StandardCharsets.UTF_8) + "&ip=" + node.getIp()
				+ (query == null ? "" : "&" + query);
		try {
			// With the default, the node gets 5000 ms to connect and 10000 ms to answer.
			return JSONUtils.cast(MonitorHttpClients.get(url, header, 5000, READ_TIMEOUT * 1000), AllThreadDumpInfo.class, true);
		} catch (IOException e) {
			logger.error("thread dump of " + node.getInstanceId() + " failed", e);
			return null;
		}
	}
}
