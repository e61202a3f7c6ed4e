/*
 * Serves monitor page files from the classpath under a configured folder, taking the request path
 * after the context marker as the file name. Root or any path ending in /index maps to
 * i_nosidebar.html. A path with .. or no matching resource gets 404. That page and i.html have
 * their {flinkServer} placeholder filled from the server query parameter, after monitor0 is
 * replaced by goldeye. handle is overridden to go straight to handle0.
 */
package kd.bos.monitor.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * IERP Flink监控页面
 */
@Deprecated
public class IerpFlinkResourceHandler extends AbstractHttpHandler {

	private final String path;
	private String context;
	private static final String HEADER = "Content-Type";

	public IerpFlinkResourceHandler(String path, String context) {
		this.path = path;
		this.context = context;
	}

	/**
	 * Calls handle0 directly instead of the inherited handle.
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		handle0(exchange);
	}

	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		URI uri = pExchange.getRequestURI();
		Map<String, String> params = getParams(pExchange, false);
		String reqPath = uri.getPath();
		int pos = reqPath.indexOf(context);
		reqPath = reqPath.substring(pos + context.length());
		if (!reqPath.startsWith("/")) {
			reqPath = "/" + reqPath;
		}
		// endsWith also catches nested paths, e.g. /a/index is served as /i_nosidebar.html.
		if ("/".equals(reqPath) || reqPath.endsWith("/index")) {
			reqPath = "/i_nosidebar.html";
		}

		// Resolved against MetricHandler's class, so path needs a leading "/" to start from the
		// classpath root.
		InputStream in = reqPath.contains("..") ? null : MetricHandler.class.getResourceAsStream(path + reqPath);
		if (in == null) {
			pExchange.sendResponseHeaders(404, 0);
			pExchange.close();
			return;
		}
		// Other extensions, .jsx included, get no explicit Content-Type here.
		if (reqPath.endsWith(".js")) {
			pExchange.getResponseHeaders().set(HEADER, "text/javascript; charset=UTF-8");
		} else if (reqPath.endsWith(".css")) {
			pExchange.getResponseHeaders().set(HEADER, "text/css; charset=UTF-8");
		} else if (reqPath.endsWith(".html") || reqPath.endsWith(".htm")) {
			pExchange.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
		}
		byte[] response = readBytes(in);
		if (reqPath.endsWith("/i.html") || reqPath.endsWith("i_nosidebar.html")) {
			response = replaceIndex(response, params);
		}
		pExchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
		OutputStream os = pExchange.getResponseBody();
		os.write(response);
		// The body stream is closed before the exchange, ending the response.
		os.close();
		pExchange.close();
	}

	/**
	 * A missing server parameter becomes empty text. Each monitor0 is replaced by goldeye, e.g.
	 * /monitor0/algox becomes /goldeye/algox, before the value is escaped into {flinkServer}.
	 */
	private byte[] replaceIndex(byte[] response, Map<String, String> pParams) throws UnsupportedEncodingException {
		String text = new String(response, "UTF-8"); 
		String flinkServer = pParams.get("server");
		if (flinkServer == null) {
			flinkServer = "";
		}
		flinkServer = flinkServer.replaceAll("monitor0","goldeye");
		text = text.replace("{flinkServer}", escapeHtml(flinkServer));
		return text.getBytes("UTF-8");
	}

	/**
	 * Same five-character entity escaping, applied before the value is inserted into the page.
	 */
	private static String escapeHtml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads byte by byte to end of stream and closes the input in finally, whether or not reading
	 * fails.
	 */
	private byte[] readBytes(InputStream input) throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			int thisLine;
			while ((thisLine = input.read()) != -1) {
				bos.write(thisLine);
			}
			bos.flush();
			return bos.toByteArray();
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}

}
