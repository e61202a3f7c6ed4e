/*
 * Each request is answered by working out a relative path, reading the whole class path resource
 * into memory, and sending it with a content type picked from the file extension. The exchange is
 * closed in finally on every path, including 404.
 */
package kd.bos.eye;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Serves the console's browser files from the class path: the part of the request path after
 * urlPrefix is looked up under classpathRoot ("/" and "" give index.html). No sign-in is needed; an
 * absent file, or a path that leaves the root, answers 404.
 */
public class EyeResourceHandler implements HttpHandler {

	/**
	 * Joined directly with the relative path, which always starts with "/". Example: root "/eye"
	 * and rel "/app.js" give "/eye/app.js".
	 */
	private final String classpathRoot;
	private final String urlPrefix;

	public EyeResourceHandler(String classpathRoot, String urlPrefix) {
		this.classpathRoot = classpathRoot;
		this.urlPrefix = urlPrefix;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// The first occurrence of the prefix is cut off together with everything before it; a
			// path without the prefix is used whole. Example: prefix "/monitor" and path
			// "/monitor/js/a.js" give "/js/a.js".
			int pos = path.indexOf(urlPrefix);
			String rel = pos < 0 ? path : path.substring(pos + urlPrefix.length());
			if (rel.isEmpty() || "/".equals(rel)) {
				rel = "/index.html";
			}
			if (!rel.startsWith("/")) {
				rel = "/" + rel;
			}
			// Any path containing ".." answers 404 before the class path is consulted.
			InputStream in = rel.contains("..") ? null : EyeResourceHandler.class.getResourceAsStream(classpathRoot + rel);
			if (in == null) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
				return;
			}
			byte[] bytes;
			// The resource stream is closed once read, and the whole file is held in memory before
			// any header is sent.
			try (InputStream input = in) {
				bytes = input.readAllBytes();
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(rel));
			// A length of -1 tells the server there is no body. That is how an empty file is sent,
			// and the body stream is then never opened.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(bytes);
				}
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * Lowercased so upper-case extensions match. Anything unlisted is sent as
	 * application/octet-stream.
	 */
	private static String contentType(String path) {
		String name = path.toLowerCase();
		if (name.endsWith(".html") || name.endsWith(".htm")) {
			return "text/html; charset=UTF-8";
		} else if (name.endsWith(".js")) {
			return "text/javascript; charset=UTF-8";
		} else if (name.endsWith(".css")) {
			return "text/css; charset=UTF-8";
		} else if (name.endsWith(".json")) {
			return "application/json; charset=UTF-8";
		} else if (name.endsWith(".svg")) {
			return "image/svg+xml";
		} else if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".ico")) {
			return "image/x-icon";
		}
		return "application/octet-stream";
	}
}
