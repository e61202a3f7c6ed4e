/*
 * Serializes each measurement map to one JSON line and posts the whole batch in a single POST. Any
 * non-2xx status raises IOException, which MeasurementReporter logs.
 */
package kd.bos.metric.reporter.cloudmetric.measurements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.metric.reporter.cloudmetric.HttpProtocol;
import kd.bos.util.JSONUtils;

/**
 * Posts a batch as one JSON object per line, with the token in the "token" header when set.
 */
public class HttpInlinerSender implements Sender {

	/**
	 * Used for both connect and read, so each phase waits at most about ten seconds.
	 */
	private static final int TIMEOUT_MILLIS = 10_000;

	private final URL url;
	private final String token;

	public HttpInlinerSender(HttpProtocol protocol, String token) {
		try {
			// A malformed url fails at construction, not at the first send.
			this.url = new URL(protocol.getUrl());
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad cloudmetric url: " + protocol.getUrl(), e);
		}
		this.token = token;
	}

	@Override
	public void send(List<Map<String, Object>> measurements) throws IOException {
		// An empty batch opens no connection.
		if (measurements.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> m : measurements) {
			sb.append(JSONUtils.toString(m)).append('\n');
		}
		byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setConnectTimeout(TIMEOUT_MILLIS);
			con.setReadTimeout(TIMEOUT_MILLIS);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			if (token != null && !token.isEmpty()) {
				con.setRequestProperty("token", token);
			}
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			int code = con.getResponseCode();
			// The body, or the error body for codes of 400 and above, is drained before
			// disconnect. getErrorStream may give null, hence the check.
			try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
				if (in != null) {
					in.readAllBytes();
				}
			}
			// Only 200–299 pass: e.g. 204 passes, while 404 and 500 throw after their bodies were
			// read.
			if (code / 100 != 2) {
				throw new IOException("cloudmetric " + url + " answered " + code);
			}
		} finally {
			con.disconnect();
		}
	}
}
