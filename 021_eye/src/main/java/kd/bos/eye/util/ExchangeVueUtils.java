/*
 * Reads request input for the console's routes and sends redirects. The JSON readers run
 * parsePostJson, then parseJsonFromPost, then readBody. parseParameters merges the raw query with
 * a posted form through decodeInto. readBody consumes and closes the request body, so on one
 * request only the first of these calls sees the body.
 */
package kd.bos.eye.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads what the console's browser pages send: JSON bodies bound to beans, query and form parameters;
 * and sends redirects.
 */
public class ExchangeVueUtils {

	private static String readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			// A null stream counts as an empty body. Bytes are always read as UTF-8, whatever
			// charset the request declares.
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The posted JSON bound to the class; null when the body is empty.
	 */
	public static <T> T parseJsonFromPost(HttpExchange exchange, Class<T> clazz) throws IOException {
		String body = readBody(exchange);
		// A body of only whitespace also counts as empty.
		if (body.trim().isEmpty()) {
			return null;
		}
		// SupportNonPublicField lets fastjson set private fields that have no setter.
		return JSON.parseObject(body, clazz, Feature.SupportNonPublicField);
	}

	/**
	 * The posted JSON bound to the request bean; a bean with no values set when the body is empty.
	 */
	public static <T> T parsePostJson(HttpExchange exchange, Class<T> clazz) throws IOException, IllegalAccessException, InstantiationException {
		T bean = parseJsonFromPost(exchange, clazz);
		// newInstance needs an accessible no-argument constructor; otherwise it throws the
		// declared InstantiationException or IllegalAccessException.
		return bean == null ? clazz.newInstance() : bean;
	}

	/**
	 * The query parameters and, for a posted form (application/x-www-form-urlencoded), its fields,
	 * URL-decoded. A form field wins over a query parameter of the same name.
	 */
	public static Map<String, String> parseParameters(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		// The raw query is split first, and each name and value is decoded afterwards, so an
		// encoded "&" stays inside its value.
		decodeInto(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		// startsWith lets a suffix such as "; charset=UTF-8" still match the form type.
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && type != null
				&& type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			// Form fields are added after the query, so put overwrites a query parameter of the
			// same name.
			decodeInto(readBody(exchange), params);
		}
		return params;
	}

	private static void decodeInto(String query, Map<String, String> params) {
		// URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed
		// escape such as "%zz".
		EyeUriQuery.toMap(query).forEach((k, v) -> params.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
				URLDecoder.decode(v, StandardCharsets.UTF_8)));
	}

	/**
	 * 302 to the url (also through a servlet container's exchange, which copies the header on close).
	 */
	public static void redirect(HttpExchange exchange, String url) throws IOException {
		exchange.getResponseHeaders().set("Location", url);
		// A length of -1 sends the 302 with no body. The exchange is closed here, so the caller
		// must not write afterwards.
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}
}
