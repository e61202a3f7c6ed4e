/*
 * Mounted at /monitor0/datasource. As an InnerHandler it answers 403 to a request without the
 * proxy header and 404 with no body to any other.
 */
package kd.bos.monitor.datasource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.InnerHandler;

/**
 * This node's data source pools. No pooled data source of the database layer is in this tree, so
 * it answers 404.
 */
public class DataSourceHandler extends InnerHandler {

	public DataSourceHandler() {
		super("/monitor0/datasource");
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
	}
}
