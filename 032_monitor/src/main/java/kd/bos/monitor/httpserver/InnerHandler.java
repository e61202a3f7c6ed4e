/*
 * Guards a node's page: the proxy header must match the cluster's value before the base handle
 * runs; otherwise the page gets 403.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.proxy.ProxyHandler;

/**
 * A node's own page, reached through the monitor proxy of any node of the cluster: only a request
 * that carries the cluster's proxy header is served; any other gets 403.
 */
public abstract class InnerHandler extends AbstractHttpHandler {

	private final String context;

	protected InnerHandler(String context) {
		this.context = context;
	}

	/**
	 * This page's address on this node, as the proxy is given it.
	 */
	protected String getInnerHandlerUrl() {
		// The node's monitor URL from getMonitorUrl(false), followed by this handler's context.
		return MonitorConfig.getNodeInfo().getMonitorUrl(false) + context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// A missing header gives null, which never equals the value, so a direct call gets 403.
		if (!ProxyHandler.PROXY_HEADER_VALUE.equals(exchange.getRequestHeaders().getFirst(ProxyHandler.PROXY_HEADER_KEY))) {
			exchange.sendResponseHeaders(403, -1);
			// Closed here because the base handle, which would close the exchange, is not reached.
			exchange.close();
			return;
		}
		super.handle(exchange);
	}
}
