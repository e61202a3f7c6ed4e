/*
 * Forwards the request's raw query to the trace service at monitor.zipkin.url and writes what
 * TraceSourcePicker.get returns as JSON.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * The traces that match the request's query, from monitor.zipkin.url (+ monitor.zipkin.tracesApi,
 * "/api/v1/traces"), handed back as JSON.
 */
public class TraceListHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		// The default API path applies only when monitor.zipkin.tracesApi is unset; the query
		// keeps its percent-encoding.
		String url = System.getProperty("monitor.zipkin.url") + System.getProperty("monitor.zipkin.tracesApi", "/api/v1/traces")
				+ (query == null ? "" : "?" + query);
		writeJson(TraceSourcePicker.get(url), exchange);
	}
}
