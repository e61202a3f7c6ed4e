package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP GET for the monitor's calls to other nodes.
 */
public class MonitorHttpClients {

	/**
	 * @return the answer's body as UTF-8 text
	 * @throws IOException when the node can't be reached or answers an error status
	 */
	public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (headers != null) {
				headers.forEach(conn::setRequestProperty);
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
