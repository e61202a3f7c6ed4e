/*
 * Every monitor page runs through handle, which calls the subclass's handle0, turns any exception
 * into a logged 500 with the message as plain text, and always closes the exchange. Subclasses use
 * getParams to read the query and the write helpers to send a body with its exact UTF-8 byte
 * length.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.util.UriQuery;

/**
 * Base of the monitor's handlers: handle0 does the work; a failure is logged and answered with
 * status 500. Pages and JSON are sent with status 202, as everywhere in the monitor.
 */
public abstract class AbstractHttpHandler implements HttpHandler {

	private static final Log logger = LogFactory.getLog(AbstractHttpHandler.class);

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			handle0(exchange);
		} catch (Exception e) {
			logger.error("monitor handler " + exchange.getRequestURI() + " failed", e);
			// String.valueOf turns a null message into the text "null" instead of failing again.
			write(String.valueOf(e.getMessage()), "text/plain; charset=UTF-8", HttpURLConnection.HTTP_INTERNAL_ERROR, exchange);
		} finally {
			// The exchange is closed in every case, including when handle0 sent headers only.
			exchange.close();
		}
	}

	protected abstract void handle0(HttpExchange exchange) throws IOException;

	/**
	 * The query parameters (split before decoding, so an encoded URL stays one value), URL-decoded
	 * when decode is true.
	 */
	protected Map<String, String> getParams(HttpExchange exchange, boolean decode) {
		Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
		if (decode) {
			params.replaceAll((name, value) -> URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	protected void writeHtml(String html, HttpExchange exchange) throws IOException {
		write(html, "text/html; charset=UTF-8", HttpURLConnection.HTTP_ACCEPTED, exchange);
	}

	protected void writeJson(String json, HttpExchange exchange) throws IOException {
		write(json, "application/json; charset=UTF-8", HttpURLConnection.HTTP_ACCEPTED, exchange);
	}

	/**
	 * A peer's answer shown in this page: its markup is shown as text, not run.
	 */
	protected String cleanXSSResponse(String response) {
		// Only angle brackets are replaced; null comes back as null.
		return response == null ? null : response.replace("<", "&lt;").replace(">", "&gt;");
	}

	protected static void write(String text, String contentType, int status, HttpExchange exchange) throws IOException {
		// The length is counted in bytes, not characters, so multi-byte text is announced
		// correctly.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
