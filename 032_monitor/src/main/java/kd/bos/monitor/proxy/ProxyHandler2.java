/*
 * Forwards a GET to another host named in the request path and returns its body. The marker set at
 * construction decides where the path is cut, which lets subclasses serve other prefixes. Each
 * call carries the cluster proxy header and waits at most 5 s to connect.
 */
package kd.bos.monitor.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.MonitorHttpClients;

/**
 * Proxy by path: GET .../proxy2/&lt;any&gt;/&lt;host:port&gt;/&lt;path&gt;?query forwards to
 * http://host:port/path?query with the cluster proxy header and hands the answer back as it came.
 */
public class ProxyHandler2 extends AbstractHttpHandler {

	/**
	 * Read timeout in seconds from monitor.proxy.readtimeout, default 120, multiplied by 1000 at
	 * the call; a non-numeric value makes class initialisation fail.
	 */
	private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "120"));

	/**
	 * The first occurrence of this segment in the raw path starts the forwarded part.
	 */
	private final String marker;

	public ProxyHandler2() {
		this("/proxy2/");
	}

	protected ProxyHandler2(String marker) {
		this.marker = marker;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		int pos = path.indexOf(marker);
		// Split limit 3 keeps the rest of the path whole: "/m/proxy2/n/h:80/a/b" gives ["n",
		// "h:80", "a/b"], and the first segment is ignored.
		String[] parts = pos < 0 ? new String[0] : path.substring(pos + marker.length()).split("/", 3);
		// No marker, or nothing after the first segment, means there is no target host, so the
		// answer is 404 with no body.
		if (parts.length < 2) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			return;
		}
		String query = exchange.getRequestURI().getRawQuery();
		String url = "http://" + parts[1] + "/" + (parts.length > 2 ? parts[2] : "") + (query == null ? "" : "?" + query);
		Map<String, String> header = new HashMap<>();
		header.put(ProxyHandler.PROXY_HEADER_KEY, ProxyHandler.PROXY_HEADER_VALUE);
		// A failing call throws IOException out of handle0 before any status is sent.
		byte[] bytes = MonitorHttpClients.get(url, header, 5000, READ_TIMEOUT * 1000).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// Status is 202; the body is the target's answer as a string, re-encoded to UTF-8 bytes,
		// with its exact length.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
