package kd.bos.monitor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.util.MonitorHttpClients;

/**
 * HTTP calls of the monitor to other nodes: GET and JSON POST.
 */
public class HttpClients {

	public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		return MonitorHttpClients.get(url, headers, connectTimeout, readTimeout);
	}

	/**
	 * @return the answer's body as UTF-8 text
	 * @throws IOException when the node can't be reached or answers an error status
	 */
	public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (headers != null) {
				headers.forEach(conn::setRequestProperty);
			}
			try (OutputStream os = conn.getOutputStream()) {
				os.write(json.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
