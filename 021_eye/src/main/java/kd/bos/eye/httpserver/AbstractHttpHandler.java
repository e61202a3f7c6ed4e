/*
 * Guards and frames every console route. handle runs the proxy, session and CSRF checks, delegates
 * to the subclass's handle0, and adds an error answer only while nothing has been sent yet.
 * Subclasses read input with getParams or getToken and answer through writeHtml or writeJson.
 * These, like the error answers, all go through write. The two escape helpers are for putting a
 * peer's answer or a request parameter back into a page.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Base of the console's handlers. A request is served (handle0) when it carries the cluster's proxy
 * header (a call of another node's console) or a live session (Auth_Token cookie); a request that
 * changes something (any method but GET and HEAD) must also carry the session's CSRF token in the
 * monitor-csrf-token header. Otherwise it gets 401 (no session) or 403 (bad CSRF token) with a JSON
 * answer. A failure of handle0, or a handle0 that sends nothing, is answered with 500.
 * Pages and JSON are sent with status 202, as everywhere in the console.
 */
public abstract class AbstractHttpHandler implements HttpHandler {

	private static final Log logger = LogFactory.getLog(AbstractHttpHandler.class);

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			// A request with the proxy header skips both the session and the CSRF check.
			if (!isProxyCall(exchange)) {
				if (!EyeAuther.check(exchange)) {
					writeError(HttpURLConnection.HTTP_UNAUTHORIZED, "not logged in", exchange);
					return;
				}
				String method = exchange.getRequestMethod();
				// The method is compared case-insensitively, so "post" and "PUT" both need the
				// token.
				if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method) && !EyeAuther.checkCsrfToken(exchange)) {
					writeError(HttpURLConnection.HTTP_FORBIDDEN, "invalid csrf token", exchange);
					return;
				}
			}
			handle0(exchange);
			// getResponseCode stays -1 until sendResponseHeaders is called, so this catches a
			// handle0 that returned without answering.
			if (exchange.getResponseCode() == -1) {
				writeError(HttpURLConnection.HTTP_INTERNAL_ERROR, "no answer", exchange);
			}
		} catch (Exception e) {
			logger.error("eye handler " + exchange.getRequestURI() + " failed", e);
			// If handle0 had already sent headers before throwing, no second status can be sent,
			// and the failure is only logged.
			if (exchange.getResponseCode() == -1) {
				// String.valueOf turns a null message into the text "null".
				writeError(HttpURLConnection.HTTP_INTERNAL_ERROR, String.valueOf(e.getMessage()), exchange);
			}
		} finally {
			// Closing in finally ends the exchange on every path, the early 401 and 403 returns
			// included.
			exchange.close();
		}
	}

	private static boolean isProxyCall(HttpExchange exchange) {
		// The constant comes first in equals, so a missing header (getFirst gives null) yields
		// false rather than an exception.
		return EyeProxyHandler.PROXY_HEADER_VALUE.equals(exchange.getRequestHeaders().getFirst(EyeProxyHandler.PROXY_HEADER_KEY));
	}

	/**
	 * The status goes both into the HTTP response and into the JSON code, unlike writeJson, which
	 * always sends 202.
	 */
	private static void writeError(int status, String msg, HttpExchange exchange) throws IOException {
		ApiResponse<Object> response = new ApiResponse<>();
		response.setCode(status);
		response.setMsg(msg);
		write(JSONUtils.toString(response), "application/json; charset=UTF-8", status, exchange);
	}

	protected abstract void handle0(HttpExchange exchange) throws IOException;

	/**
	 * The query parameters, URL-decoded. With splitRaw the raw query is split before each value is
	 * decoded, so an encoded URL with its own query stays one value; else the decoded query is split.
	 */
	protected Map<String, String> getParams(HttpExchange exchange, boolean splitRaw) {
		if (!splitRaw) {
			// getQuery is already decoded, so an encoded "&" inside a value splits it here.
			return EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
		}
		Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
		params.replaceAll((name, value) -> URLDecoder.decode(value, StandardCharsets.UTF_8));
		return params;
	}

	/**
	 * The session token of the request (Auth_Token cookie), or null.
	 */
	protected String getToken(HttpExchange exchange) {
		return EyeAuther.getToken(exchange);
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
		// For example, "<b>x</b>" becomes "&lt;b&gt;x&lt;/b&gt;"; null stays null.
		return response == null ? null : response.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A request parameter put back into a page (also inside a quoted attribute).
	 */
	protected String cleanXSSParam(String param) {
		if (param == null) {
			return null;
		}
		// "&" is replaced first. Replacing it later would turn the "&lt;" just produced into
		// "&amp;lt;". Both quote kinds are escaped so the value cannot end a quoted attribute.
		return param.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static void write(String text, String contentType, int status, HttpExchange exchange) throws IOException {
		// A null text is sent as an empty body.
		byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// For the JDK server, -1 means no body and 0 would mean a chunked body of unknown length,
		// so an empty text maps to -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		// Closing the body stream completes the response; handle still closes the exchange
		// afterwards.
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
