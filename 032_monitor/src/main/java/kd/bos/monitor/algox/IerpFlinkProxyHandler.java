/*
 * Answers every request with 404 and no body (length -1); the base handler closes the exchange
 * afterward.
 */
package kd.bos.monitor.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * The AlgoX cluster's own monitor pages. No AlgoX cluster monitor runs in this tree (the jobs run
 * in the node's JVM), so every page answers 404.
 */
public class IerpFlinkProxyHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
	}
}
