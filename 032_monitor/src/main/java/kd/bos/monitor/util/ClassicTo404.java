/*
 * Lets classic pages check a system property and answer 404 instead of being served.
 */
package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * The classic pages answer 404 when monitor.classic.disable=true.
 */
public class ClassicTo404 {

	/**
	 * @return true when the 404 was sent and the page must not be served
	 */
	public static boolean redirectTo404(HttpExchange exchange) throws IOException {
		// Boolean.getBoolean is true only for the value "true", in any letter case.
		if (!Boolean.getBoolean("monitor.classic.disable")) {
			return false;
		}
		exchange.sendResponseHeaders(404, -1);
		// The exchange is closed, so after a true return the caller must not write to it.
		exchange.close();
		return true;
	}
}
