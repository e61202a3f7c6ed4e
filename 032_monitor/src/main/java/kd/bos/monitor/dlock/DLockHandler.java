/*
 * An InnerHandler mounted at whatever context its creator passes: 403 without the proxy header,
 * otherwise 404 with no body.
 */
package kd.bos.monitor.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.InnerHandler;

/**
 * The distributed locks this node holds. The lock layer keeps no list of held locks to show, so it
 * answers 404.
 */
public class DLockHandler extends InnerHandler {

	public DLockHandler(String context) {
		super(context);
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
	}
}
