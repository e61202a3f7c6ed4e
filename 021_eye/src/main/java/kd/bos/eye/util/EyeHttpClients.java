package kd.bos.eye.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.util.MonitorHttpClients;

/**
 * HTTP calls of the console to nodes and outside services: GET and JSON POST (008's MonitorHttpClients).
 * An error status or an unreachable host throws IOException.
 */
public class EyeHttpClients {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	public static String get(String url) throws IOException {
		return get(url, null, CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		return MonitorHttpClients.get(url, headers, connectTimeout, readTimeout);
	}

	public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
		return MonitorHttpClients.postjson(url, headers, json == null ? "" : json, connectTimeout, readTimeout);
	}
}
