/*
 * Passes GET and JSON POST calls straight to MonitorHttpClients with every argument unchanged.
 */
package kd.bos.monitor.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.util.MonitorHttpClients;

/**
 * HTTP calls of the monitor to other nodes: GET and JSON POST (008's MonitorHttpClients).
 */
public class HttpClients {

	/**
	 * Errors and timeouts behave exactly as in MonitorHttpClients; the handlers pass timeouts such
	 * as 5000 and READ_TIMEOUT * 1000.
	 */
	public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		return MonitorHttpClients.get(url, headers, connectTimeout, readTimeout);
	}

	public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
		return MonitorHttpClients.postjson(url, headers, json, connectTimeout, readTimeout);
	}
}
