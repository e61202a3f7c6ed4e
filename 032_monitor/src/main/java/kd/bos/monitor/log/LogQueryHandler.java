/*
 * Answers every request with 404 and no body; the base handler closes the exchange.
 */
package kd.bos.monitor.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * The log query. No log store (Elasticsearch) is in this tree, so it answers 404.
 */
public class LogQueryHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
	}
}
