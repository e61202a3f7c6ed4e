package kd.bos.eye.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.util.MonitorHttpClients;

/**
 * GET calls of the thread pages to other nodes (008's MonitorHttpClients).
 */
public class HttpClients {

	public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		return MonitorHttpClients.get(url, headers, connectTimeout, readTimeout);
	}
}
