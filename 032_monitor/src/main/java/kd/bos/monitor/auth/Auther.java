/*
 * Keeps the signed-in tokens and the pending sign-in codes in static concurrent collections shared
 * by the auth handlers. VerifyCodeHandler stores a code under a login id, LoginHandler hands it to
 * login, which consumes it and issues a random token, and LoginOutHandler drops the token. Nothing
 * is persisted, so a restart signs every browser out.
 */
package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitor's sign-in: the user monitor.user (admin by default) with the password
 * monitor.password (no password set, no sign-in). A signed-in browser carries the cookie
 * monitor_token; any other visitor is a guest, to whom the classic page hides the actions of
 * monitor.guest.exclude.action.
 */
public class Auther {

	static final String TOKEN = "monitor_token";
	static final String LOGIN_ID = "monitor_loginid";

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final Map<String, String> verifyCodes = new ConcurrentHashMap<>();

	public static boolean isGuestUser(HttpExchange exchange) {
		String token = getCookie(exchange, TOKEN);
		return token == null || !tokens.contains(token);
	}

	/**
	 * @return the new token, or null when the code, user or password is wrong
	 */
	static String login(String loginId, String verifyCode, String user, String password) {
		// remove makes each code usable once, even when the sign-in then fails; with no login id
		// cookie the sign-in fails.
		String code = loginId == null ? null : verifyCodes.remove(loginId);
		String expected = System.getProperty("monitor.password");
		// The code is compared ignoring case; an unset or empty monitor.password refuses every
		// sign-in.
		if (code == null || !code.equalsIgnoreCase(verifyCode) || expected == null || expected.isEmpty()
				|| !expected.equals(password) || !System.getProperty("monitor.user", "admin").equals(user)) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	static void logout(HttpExchange exchange) {
		String token = getCookie(exchange, TOKEN);
		if (token != null) {
			tokens.remove(token);
		}
	}

	static void putVerifyCode(String loginId, String code) {
		verifyCodes.put(loginId, code);
	}

	static String getCookie(HttpExchange exchange, String name) {
		// Each Cookie header is split on ";", trimmed and split at the first "=" only, so "a=1;
		// monitor_token=x=y" gives "x=y" for monitor_token; the first match wins, and no match
		// gives null.
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
			for (String cookie : header.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}
}
