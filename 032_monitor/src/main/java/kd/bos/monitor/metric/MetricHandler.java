/*
 * Maps the request path to a class path resource under root and sends it, filling variables into
 * html files. The base handler closes the exchange after the body is written.
 */
package kd.bos.monitor.metric;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Serves a web page's files from the class path folder root: the request path after context names
 * the file ("" is index.html). In .html files each "{name}" of the variables is replaced by its
 * value (the metric pages get the URLs of the JMX API and of their chart JSON this way).
 */
public class MetricHandler extends AbstractHttpHandler {

	private final String context;
	private final Map<String, String> variables;
	private final String root;

	public MetricHandler(String context, Map<String, String> variables, String root) {
		this.context = context;
		this.variables = variables;
		this.root = root;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The first occurrence of context anywhere in the path is cut off, e.g. context "/jmx" and
		// path "/monitor/jmx/js/a.js" give "/js/a.js"; when the context is absent, index.html is
		// served.
		int pos = path.indexOf(context);
		path = pos < 0 ? "" : path.substring(pos + context.length());
		if (path.isEmpty() || "/".equals(path)) {
			path = "/index.html";
		}
		// A path with ".." or without a leading "/" gets 404 before any resource lookup.
		if (!path.startsWith("/") || path.contains("..")) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			return;
		}
		byte[] bytes;
		// Looked up as root plus path; with root starting with "/", the name is absolute on the
		// class path.
		try (InputStream in = MetricHandler.class.getResourceAsStream(root + path)) {
			if (in == null) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
				return;
			}
			bytes = in.readAllBytes();
		}
		if (path.endsWith(".html")) {
			String text = new String(bytes, StandardCharsets.UTF_8);
			// Each variable is replaced literally wherever "{name}" occurs; a placeholder with no
			// variable stays in the page.
			for (Map.Entry<String, String> e : variables.entrySet()) {
				text = text.replace("{" + e.getKey() + "}", e.getValue());
			}
			writeHtml(text, exchange);
			return;
		}
		// Files of any other kind are sent with no Content-Type.
		if (path.endsWith(".js")) {
			exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		} else if (path.endsWith(".css")) {
			exchange.getResponseHeaders().set("Content-Type", "text/css; charset=UTF-8");
		} else if (path.endsWith(".json")) {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		// Sent with 202 like the pages, with the exact file length.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
