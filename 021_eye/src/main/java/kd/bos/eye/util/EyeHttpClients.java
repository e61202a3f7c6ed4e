/*
 * Adds fixed timeouts to the monitor's HTTP helpers. get uses CONNECT_TIMEOUT 5000 and
 * READ_TIMEOUT 10000. postjson passes the caller's timeouts through and turns a null json into an
 * empty body.
 */
package kd.bos.eye.util;

import java.io.IOException;
import java.util.Map;

/**
 * HTTP calls of the console to nodes and outside services: GET and JSON POST (032's HttpClients).
 * An error status or an unreachable host throws IOException.
 */
public class EyeHttpClients extends kd.bos.monitor.util.HttpClients {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	public static String get(String url) throws IOException {
		return get(url, null, CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
		return kd.bos.monitor.util.HttpClients.postjson(url, headers, json == null ? "" : json, connectTimeout, readTimeout);
	}
}
