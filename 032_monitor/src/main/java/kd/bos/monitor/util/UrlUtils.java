/*
 * Rebuilds the monitor home address from the request. Any path before the home segment is kept as
 * a prefix, and the Host header gives the authority; when that header is absent, the server's
 * local address and port are used instead.
 */
package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;

/**
 * The address of the monitor's home as the browser reached it, e.g. "http://host:9999/monitor/",
 * so that relative links ("proxy", "algox/index") can be put after it.
 */
public class UrlUtils {

	/**
	 * @param home the home's path segment, "monitor" when null
	 */
	public static String getHomeUrl(HttpExchange exchange, String home) {
		String segment = "/" + (home == null ? "monitor" : home);
		String path = exchange.getRequestURI().getPath();
		int pos = path.indexOf(segment);
		// The match is the first occurrence of the segment. Path "/ctx/monitor/classic" gives
		// prefix "/ctx". A path that starts with the segment (pos 0) or lacks it (pos -1) gives no
		// prefix.
		String prefix = pos > 0 ? path.substring(0, pos) : "";
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
		}
		return "http://" + host + prefix + segment + "/";
	}
}
