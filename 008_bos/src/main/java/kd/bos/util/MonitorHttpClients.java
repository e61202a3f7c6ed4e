/*
 * Sends one HTTP request per call through HttpURLConnection and returns the whole answer body as
 * UTF-8 text. get and postjson both hand off to send, which uses POST only when a JSON body is
 * given. Each connection is opened, used and disconnected within a single call, so calls share no
 * state.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP GET and JSON POST for the monitor's calls to other nodes.
 */
public class MonitorHttpClients {

	/**
	 * @return the answer's body as UTF-8 text
	 * @throws IOException when the node can't be reached or answers an error status
	 */
	public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		return send(url, headers, null, connectTimeout, readTimeout);
	}

	/**
	 * @return the answer's body as UTF-8 text
	 * @throws IOException when the node can't be reached or answers an error status
	 */
	public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
		return send(url, headers, json, connectTimeout, readTimeout);
	}

	/**
	 * A null json leaves the connection's default GET; any non-null json, even an empty string,
	 * makes the request a POST with that body.
	 */
	private static String send(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (json != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			}
			// Caller headers are set after the JSON Content-Type, so a Content-Type entry in
			// headers replaces it.
			if (headers != null) {
				headers.forEach(conn::setRequestProperty);
			}
			if (json != null) {
				try (OutputStream os = conn.getOutputStream()) {
					os.write(json.getBytes(StandardCharsets.UTF_8));
				}
			}
			// For a status of 400 or above, getInputStream throws an IOException instead of
			// returning the error body.
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs in finally, so the connection is released even when writing or reading fails.
			conn.disconnect();
		}
	}
}
