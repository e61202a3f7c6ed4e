/*
 * Reads the posted form, asks Auther to sign in with the login id cookie, and on success sets the
 * token cookie and redirects; otherwise it renders the form again with an error line.
 */
package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;

/**
 * GET: the sign-in form. POST (form fields user, password, verifyCode): signs in and goes to the
 * classic page, or shows the form again.
 */
public class LoginHandler extends AbstractHttpHandler {

	public static final LoginHandler instance = new LoginHandler();

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String message = "";
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			// The body is split as a URL-encoded form before decoding, so an encoded "&" or "="
			// inside a value stays in that value.
			Map<String, String> form = UriQuery.toMap(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			form.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
			// The login id cookie is the one VerifyCodeHandler set when the form's image was
			// fetched; without it the sign-in fails.
			String token = Auther.login(Auther.getCookie(exchange, Auther.LOGIN_ID), form.get("verifyCode"), form.get("user"), form.get("password"));
			if (token != null) {
				// Path=/ lets every monitor page see the token; the 302 goes to the relative path
				// classic.
				exchange.getResponseHeaders().add("Set-Cookie", Auther.TOKEN + "=" + token + "; Path=/; HttpOnly");
				exchange.getResponseHeaders().set("Location", "classic");
				exchange.sendResponseHeaders(302, -1);
				return;
			}
			// The code has been used up by now; rendering the form again fetches a new image, and
			// with it a new code.
			message = "<p>wrong user, password or code</p>";
		}
		writeHtml("<html><body><form method='post' action='login'>" + message
				+ "user <input name='user'/> password <input type='password' name='password'/>"
				+ " code <input name='verifyCode'/> <img src='getVerifyCode'/> <input type='submit'/></form></body></html>", exchange);
	}
}
