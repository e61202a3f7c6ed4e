/*
 * Derives the home path from the request path alone. Everything up to and including the first
 * "/monitor/" is kept as the prefix, and home is appended.
 */
package kd.bos.eye.util;

import com.sun.net.httpserver.HttpExchange;

/**
 * The path of the console's home as the request reached it, e.g. "/ierp/monitor/eye/", so that
 * routes ("proxy", "pktemptable/") can be put after it, on this node or after another node's address.
 */
public class EyeUrlUtils {

	private static final String MONITOR = "/monitor/";

	/**
	 * @param home the segment after /monitor/: null for the request's own ("eye" or "goldeye"), ""
	 *             for none (the path ends with /monitor/)
	 */
	public static String getHomeUrl(HttpExchange exchange, String home) {
		String path = exchange.getRequestURI().getPath();
		int pos = path.indexOf(MONITOR);
		if (pos < 0) {
			// Without "/monitor/" in the path, the answer starts from "/monitor/" alone; for
			// example, home "eye" gives "/monitor/eye/".
			return MONITOR + (home == null || home.isEmpty() ? "" : home + "/");
		}
		String prefix = path.substring(0, pos + MONITOR.length());
		if (home == null) {
			String rest = path.substring(prefix.length());
			int slash = rest.indexOf('/');
			// For example, path "/ierp/monitor/goldeye/proxy" gives prefix "/ierp/monitor/" and
			// home "goldeye", so the result is "/ierp/monitor/goldeye/". A path ending at
			// "/monitor/" leaves home empty and returns just the prefix.
			home = slash < 0 ? rest : rest.substring(0, slash);
		}
		return home.isEmpty() ? prefix : prefix + home + "/";
	}
}
