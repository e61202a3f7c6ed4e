/*
 * Removes the browser's token from Auther and redirects with 302 to classic; the cookie stays in
 * the browser but no longer matches, so the browser is a guest.
 */
package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Signs the browser out and goes to the classic page (as a guest).
 */
public class LoginOutHandler extends AbstractHttpHandler {

	public static final LoginOutHandler instance = new LoginOutHandler();

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		Auther.logout(exchange);
		exchange.getResponseHeaders().set("Location", "classic");
		exchange.sendResponseHeaders(302, -1);
	}
}
