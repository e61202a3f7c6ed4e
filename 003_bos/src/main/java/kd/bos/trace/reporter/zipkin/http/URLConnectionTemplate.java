/*
 * Sends one POST per call on a fresh HttpURLConnection to a URL fixed at construction, so a
 * malformed URL fails in the constructor and not on the first send. Each call writes the body,
 * reads the status, drains the response and disconnects, throwing IOException for any status
 * outside 2xx.
 */
package kd.bos.trace.reporter.zipkin.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts to the Zipkin collector at the given URL (e.g. http://host:9411/api/v1/spans).
 */
public class URLConnectionTemplate implements HttpTemplate {

	/**
	 * Connecting may take 10 s and waiting for the answer 60 s before the call throws a timeout.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
	private static final int READ_TIMEOUT_MILLIS = 60_000;

	private final URL url;

	public URLConnectionTemplate(String url) {
		try {
			// MalformedURLException is an IOException, which is why this catch turns it into
			// IllegalArgumentException.
			this.url = new URL(url);
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad zipkin url: " + url, e);
		}
	}

	/**
	 * Throws IOException when the collector answers other than 2xx.
	 */
	@Override
	public void post(byte[] json, String mediaType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", mediaType);
			connection.setDoOutput(true);
			// Sends a Content-Length of json.length and streams without buffering the body, so
			// exactly that many bytes must be written.
			connection.setFixedLengthStreamingMode(json.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json);
			}
			int code = connection.getResponseCode();
			// Under 400 the body comes from getInputStream; from 400 on that call would throw, so
			// the error stream is read, and it can be null, hence the check.
			try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null) {
					while (in.read() != -1) {
						// drain so the connection can be reused
					}
				}
			}
			// A 204 gives 2 and passes; a 302 gives 3 and throws, but only after the body has been
			// drained.
			if (code / 100 != 2) {
				throw new IOException("zipkin collector " + url + " answered " + code);
			}
		} finally {
			// Runs even when writing or reading throws, so the connection is always released.
			connection.disconnect();
		}
	}
}
