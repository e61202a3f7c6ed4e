/*
 * Fetches the traced thread dump of the one node named by the instanceId parameter and returns it
 * as JSON, using NewThreadDumpHandler.fetch.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.service.ClusterNodeUtils;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.thread.entity.AllThreadDumpInfo;
import kd.bos.util.JSONUtils;

/**
 * The thread dump with trace information of one node, the instance instanceId, as JSON.
 */
public class NewRemoteThreadHandler extends AbstractHttpHandler {

	/**
	 * context is not used.
	 */
	public NewRemoteThreadHandler(String context) {
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String instanceId = getParams(exchange, true).get("instanceId");
		NodeInfo node = instanceId == null ? null : ClusterNodeUtils.getNodeInfos(instanceId);
		// The full raw query, instanceId included, is forwarded to the node.
		AllThreadDumpInfo info = node == null ? null : NewThreadDumpHandler.fetch(node, exchange.getRequestURI().getRawQuery());
		// No instanceId, an unknown instance, or a failed fetch all end in 404 with no body.
		if (info == null) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			return;
		}
		writeJson(JSONUtils.toString(info), exchange);
	}
}
