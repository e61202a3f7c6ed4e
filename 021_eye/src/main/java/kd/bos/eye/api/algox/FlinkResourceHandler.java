/*
 * Serves monitor page files from the classpath under a configured resource folder, using the part
 * of the request path after the context marker as the file name. Root and /index map to i.html,
 * and a path containing .. or naming no resource answers 404. Known extensions get an explicit
 * Content-Type. i.html is rewritten by replaceIndex, which inserts a relative server path taken
 * from the server query parameter and a title chosen by isFlyDBService.
 */
package kd.bos.eye.api.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;

public class FlinkResourceHandler extends AbstractHttpHandler {

	/**
	 * Prefixed to the request path and resolved against MetricHandler's class, so a leading slash
	 * makes the lookup start from the classpath root.
	 */
	private final String path;
	/**
	 * Marker searched for in the request path; everything after its first occurrence is the
	 * resource path.
	 */
	private final String context;

	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

	public FlinkResourceHandler(String path, String context) {
		this.path = path;
		this.context = context;
	}

	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		URI uri = pExchange.getRequestURI();
		Map<String, String> params = getParams(pExchange, false);
		String reqPath = uri.getPath();
		int pos = reqPath.indexOf(context);
		// e.g. context /flink and request /eye/flink/js/app.js give js/app.js, which the next step
		// turns into /js/app.js.
		reqPath = reqPath.substring(pos + context.length());
		if (!reqPath.startsWith("/")) {
			reqPath = "/" + reqPath;
		}
		if ("/".equals(reqPath) || "/index".equals(reqPath)) {
			reqPath = "/i.html";
		}

		//搜索Java系统默认的classpath中寻找资源
		InputStream in = reqPath.contains("..") ? null : MetricHandler.class.getResourceAsStream(path + reqPath);
		if (in == null) {
			pExchange.sendResponseHeaders(404, 0);
			pExchange.close();
			return;
		}
		try {
			//根据文件类型明确设置Content-Type
			if (reqPath.endsWith(".js")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/javascript; charset=UTF-8");
			} else if (reqPath.endsWith(".jsx")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/javascript; charset=UTF-8");
			} else if (reqPath.endsWith(".css")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/css; charset=UTF-8");
			} else if (reqPath.endsWith(".html") || reqPath.endsWith(".htm")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/html; charset=UTF-8");
			}
			byte[] response = readBytes(in);
			if (reqPath.endsWith("/i.html")) {
				response = replaceIndex(response, params);
			}
			// The full body is read first so its exact length can be declared before writing.
			pExchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
			OutputStream os = pExchange.getResponseBody();
			os.write(response);

			pExchange.close();
		} finally {
			in.close();
		}

	}

	private byte[] replaceIndex(byte[] response, Map<String, String> pParams) throws UnsupportedEncodingException {
		String text = new String(response, StandardCharsets.UTF_8);
		String flinkServer = pParams.get("server");
		//http://127.0.0.1:8600/eye/algoxmon/flink/
		//确保后台服务请求的路径不带“/eye”
		int pos = flinkServer.indexOf("/eye");
		//".."代表上一层
		flinkServer = ".." + flinkServer.substring(pos+4);
		text = text.replace("{flinkServer}", escapeHtml(flinkServer));
		if(isFlyDBService()) {
			text = text.replace("{titleName}", "SuperQuery Monitor");
			text = text.replace("{navbarHeaderName}", "SuperQuery Monitor");
		}else {
			text = text.replace("{titleName}", "AlgoX Monitor");
			text = text.replace("{navbarHeaderName}", "AlgoX Monitor");
		}

		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Turns the five HTML-special characters into entities so the inserted text is read as plain
	 * text in the page.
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
	 * True when the comma-separated flydb.service property names flydb-server, flydb-worker or
	 * flydb-proxy. Blanks around entries are trimmed first.
	 */
	private boolean isFlyDBService() {
		String flyDBServer = System.getProperty("flydb.service");
		if(flyDBServer != null && flyDBServer.trim().length()>0) {
			String[] split = flyDBServer.split(",");
			for(String service:split) {
				String server = service.trim();
				if("flydb-server".equals(server)
						|| "flydb-worker".equals(server)
						|| "flydb-proxy".equals(server)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the stream one byte at a time until end of stream; the caller closes the input.
	 */
	private byte[] readBytes(InputStream input) throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			int thisLine;
			while ((thisLine = input.read()) != -1) {
				bos.write(thisLine);
			}
			bos.flush();
			return bos.toByteArray();
		}
	}

}
