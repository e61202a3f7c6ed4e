/*
 * Drives the console's login routes end to end over HTTP through EyeTestSupport, which starts the
 * server and keeps a Session of cookie and CSRF header for each logged-in user. Users and roles
 * made here carry the random PREFIX, so clean can delete exactly those rows from t_monitor_user
 * and t_monitor_role after all tests. Some tests change server behaviour through system properties
 * set just before their calls. Tests that need an outside service start a JDK HttpServer on a free
 * loopback port and point the console at it through a property.
 */
package kd.bos.eye.api.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.EyeTestSupport.Session;

/**
 * Login with the RSA public key and the verify code, user info and permissions, second
 * auth, token, logout and the op log; users and roles kept in the monitor DB; the lock-out and
 * expiry rules; the third-party token check against a local check service.
 */
class LoginTest {

	/**
	 * Six characters of a random UUID, so repeated runs against the same database make distinct
	 * user and role names, and the LIKE patterns in clean match the names made by this run.
	 */
	private static final String PREFIX = "lt" + UUID.randomUUID().toString().substring(0, 6);

	@BeforeAll
	static void start() throws Exception {
		// The server must be up before any test sends a request.
		EyeTestSupport.start();
	}

	@AfterAll
	static void clean() throws Exception {
		try (var con = EyeTestSupport.pg()) {
			// The pattern is PREFIX followed by %, so it catches both the names built by addUser
			// and the role of newUserOfARoleGetsOnlyItsPermissions, e.g. ltab12cdview and
			// ltab12cdviewer.
			con.createStatement().execute("delete from t_monitor_user where fusername like '" + PREFIX + "%'");
			con.createStatement().execute("delete from t_monitor_role where frolename like '" + PREFIX + "%'");
		}
	}

	@Test
	void adminLogsInSeesPermissionsAndLogsOut() throws Exception {
		// Two seconds back, in the seconds format that the opLog route's startTime takes, so the
		// login entry written a moment later falls inside the window.
		String since = LocalDateTime.now().minusSeconds(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		Session s = EyeTestSupport.login(EyeTestSupport.ADMIN, EyeTestSupport.ADMIN_PASSWORD);
		// hasToken reports whether the session's cookie still maps to a live login, so it is true
		// right after login.
		assertEquals(Boolean.TRUE, EyeTestSupport.get(s, "/eye/hasToken").get("data"));

		JSONObject info = EyeTestSupport.get(s, "/eye/user/info").getJSONObject("data");
		assertEquals(EyeTestSupport.ADMIN, info.getString("username"));
		assertTrue(JSON.parseArray(info.getString("userPermission")).contains("permission-user-add"));

		// secondAuth checks the logged-in user's password again. It is encrypted the same way
		// login sends it, and code 0 means accepted while 1 means refused.
		Map<String, String> again = new HashMap<>();
		again.put("password", EyeTestSupport.encrypt(EyeTestSupport.ADMIN, EyeTestSupport.ADMIN_PASSWORD));
		assertEquals(0, EyeTestSupport.post(s, "/eye/secondAuth", again).getIntValue("code"));
		again.put("password", EyeTestSupport.encrypt(EyeTestSupport.ADMIN, "wrong"));
		assertEquals(1, EyeTestSupport.post(s, "/eye/secondAuth", again).getIntValue("code"));

		// After loginout the same cookie no longer counts: hasToken turns false and a protected
		// route answers HTTP 401 instead of JSON.
		assertEquals(0, EyeTestSupport.get(s, "/eye/loginout").getIntValue("code"));
		assertEquals(Boolean.FALSE, EyeTestSupport.get(s, "/eye/hasToken").get("data"));
		assertEquals(401, EyeTestSupport.send(s, HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/user/info"))).statusCode());

		// the login and the logout are in the op log (written in the background)
		String logs = "";
		// Polls up to 50 times with a 200 ms pause, about ten seconds, until both the login and
		// the logout messages appear. The final assert carries the last response as its message.
		for (int i = 0; i < 50 && !(logs.contains("登录成功") && logs.contains("退出成功")); i++) {
			Thread.sleep(200);
			logs = EyeTestSupport.get("/eye/opLog?pageSize=100&userName=" + EyeTestSupport.ADMIN + "&startTime=" + since.replace(" ", "%20")).toJSONString();
		}
		assertTrue(logs.contains("登录成功") && logs.contains("退出成功"), logs);
	}

	@Test
	void verifyCodeMustMatchAndServesOnce() throws Exception {
		// A fresh loginId keys its own verify code, so this test shares no code with other logins.
		String loginId = UUID.randomUUID().toString();
		String code = EyeTestSupport.verifyCode(loginId);
		// Picks whichever of two constants differs from the served code, so the first attempt is
		// always a mismatch.
		String wrong = code.equals("0000") ? "1111" : "0000";
		JSONObject answer = JSON.parseObject(EyeTestSupport.loginResponse(EyeTestSupport.ADMIN, EyeTestSupport.ADMIN_PASSWORD, loginId, wrong).body());
		assertEquals(1, answer.getIntValue("code"));
		assertEquals("验证码错误", answer.getString("msg"));
		// The correct code, sent second, is refused as well, which shows that a code is used up
		// once checked, even by a failed attempt.
		answer = JSON.parseObject(EyeTestSupport.loginResponse(EyeTestSupport.ADMIN, EyeTestSupport.ADMIN_PASSWORD, loginId, code).body());
		assertEquals("验证码错误", answer.getString("msg"));
	}

	@Test
	void newUserOfARoleGetsOnlyItsPermissions() throws Exception {
		// The role is created through the role route with requestType 0 and exactly two resources,
		// home and log, given as a JSON array string.
		String role = PREFIX + "viewer";
		Map<String, Object> roleBody = new HashMap<>();
		roleBody.put("requestType", "0");
		roleBody.put("roleName", role);
		roleBody.put("roleResource", "[\"home\",\"log\"]");
		roleBody.put("roleDescription", "test");
		assertEquals(0, EyeTestSupport.post("/eye/permission/role", roleBody).getIntValue("code"));
		String user = addUser("view", role, null);

		Session s = EyeTestSupport.login(user, "Viewer#2024");
		JSONObject info = EyeTestSupport.get(s, "/eye/user/info").getJSONObject("data");
		// The user's permissions must equal the role's resources; both sides are parsed, so the
		// string's formatting does not matter.
		assertEquals(JSON.parseArray("[\"home\",\"log\"]"), JSON.parseArray(info.getString("userPermission")));
		// adding a user needs permission-user-add
		Map<String, Object> add = new HashMap<>();
		add.put("requestType", "0");
		add.put("userName", PREFIX + "other");
		// The viewer role lacks permission-user-add, so the user route refuses with code -1 and a
		// No permission message inside a normal JSON answer.
		JSONObject refused = EyeTestSupport.post(s, "/eye/permission/user", add);
		assertEquals(-1, refused.getIntValue("code"));
		assertTrue(refused.getString("msg").contains("No permission"), refused.toJSONString());
	}

	@Test
	void failedLoginsLockTheAccount() throws Exception {
		String user = addUser("lock", "admin", null);
		// Lowers the allowed failures to 3 for this test only; it is cleared in finally so other
		// tests keep the default.
		System.setProperty("monitor.login.errorTimes", "3");
		try {
			JSONObject answer = null;
			// Each wrong password is refused with code 1. The third failure reaches the limit of
			// 3, so its own message already reports the lock.
			for (int i = 0; i < 3; i++) {
				answer = JSON.parseObject(EyeTestSupport.loginResponse(user, "wrong-password").body());
				assertEquals(1, answer.getIntValue("code"));
			}
			assertTrue(answer.getString("msg").contains("锁定"), answer.toJSONString());
			// locked: the right password is refused as well
			answer = JSON.parseObject(EyeTestSupport.loginResponse(user, "Viewer#2024").body());
			assertEquals(1, answer.getIntValue("code"));
			assertTrue(answer.getString("msg").contains("锁定"), answer.toJSONString());
		} finally {
			System.clearProperty("monitor.login.errorTimes");
		}
	}

	@Test
	void expiredPasswordIsRefused() throws Exception {
		// An expire date far in the past makes the password expired from the start, so even the
		// correct password is refused with the expiry message.
		String user = addUser("old", "admin", "2000-01-01");
		JSONObject answer = JSON.parseObject(EyeTestSupport.loginResponse(user, "Viewer#2024").body());
		assertEquals(1, answer.getIntValue("code"));
		assertEquals("用户密码已过期", answer.getString("msg"));
	}

	@Test
	void thirdPartyTokenIsCheckedByTheSourcesService() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build the property.
		HttpServer check = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		check.createContext("/check", exchange -> {
			// Accepts only the literal good-token in the query and answers with code "0" as a
			// string, otherwise "1". The console's answer to the bad token is checked for that
			// same string code.
			boolean good = exchange.getRequestURI().getQuery().contains("token=good-token");
			byte[] bytes = ("{\"code\":\"" + (good ? "0" : "1") + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		check.start();
		// The ext in this key matches source=ext in the thirdauth requests below.
		System.setProperty("monitor.auth.plugin.ext.url", "http://127.0.0.1:" + check.getAddress().getPort() + "/check");
		try {
			// No Session is sent, so there is no cookie; the token travels in the query instead.
			HttpResponse<String> bad = EyeTestSupport.send(null, HttpRequest.newBuilder(
					URI.create(EyeTestSupport.base() + "/eye/thirdauth?user=u1&role=admin&source=ext&token=bad-token")));
			assertEquals("1", JSON.parseObject(bad.body()).getString("code"));

			HttpResponse<String> good = EyeTestSupport.send(null, HttpRequest.newBuilder(
					URI.create(EyeTestSupport.base() + "/eye/thirdauth?user=u1&role=admin&source=ext&token=good-token")));
			// A good token is answered with a 302 redirect. The token itself then works as the
			// Auth_Token cookie, tied to user u1 from the query.
			assertEquals(302, good.statusCode());
			Session s = new Session("Auth_Token=good-token", null);
			assertEquals(Boolean.TRUE, EyeTestSupport.get(s, "/eye/hasToken").get("data"));
			assertEquals("u1", EyeTestSupport.get(s, "/eye/user/info").getJSONObject("data").getString("username"));
		} finally {
			check.stop(0);
		}
	}

	@Test
	void ssoLoginTakesPermissionsAndListsFromTheOpsPlatform() throws Exception {
		HttpServer ops = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler serves every path. A token header other than ops-token gets errcode 401,
		// /permissions grants home only, and /dbs lists one pg DB at this server's own port so the
		// console's probe reaches something listening. /checkpermission denies unless the body
		// mentions home, and every other path gets errcode 0.
		ops.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			String answer = "{\"errcode\":0}";
			if (!"ops-token".equals(exchange.getRequestHeaders().getFirst("token"))) {
				answer = "{\"errcode\":401,\"description\":\"bad token\"}";
			} else if (path.equals("/permissions")) {
				answer = "{\"errcode\":0,\"data\":{\"permissions\":\"[\\\"home\\\"]\"}}";
			} else if (path.equals("/dbs")) {
				answer = "{\"errcode\":0,\"data\":{\"dbs\":[{\"type\":\"pg\",\"name\":\"14\",\"ip\":\"127.0.0.1\",\"port\":"
						+ exchange.getLocalAddress().getPort() + "}]}}";
			} else if (path.equals("/checkpermission") && !body.contains("\"home\"")) {
				answer = "{\"errcode\":403,\"description\":\"denied\"}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		ops.start();
		System.setProperty("monitor.cosmiceye.url", "http://127.0.0.1:" + ops.getAddress().getPort());
		System.setProperty("monitor.sso.cosmiceye.enable", "true");
		try {
			Map<String, Object> auth = new HashMap<>();
			auth.put("username", EyeTestSupport.ADMIN);
			// The SSO login takes the admin's password through Encrypters.encode, not through
			// EyeTestSupport.encrypt as the console's own login does.
			auth.put("password", Encrypters.encode(EyeTestSupport.ADMIN_PASSWORD));
			Map<String, Object> login = new HashMap<>();
			login.put("client", "cosmiceye");
			login.put("token", "ops-token");
			login.put("auth", auth);
			// The token is checked against the ops server: ops-token gives code 0, while any other
			// token gets the server's errcode 401 passed back as the code.
			assertEquals(0, EyeTestSupport.post(null, "/eye/sso/login", login).getIntValue("code"));
			login.put("token", "other-token");
			assertEquals(401, EyeTestSupport.post(null, "/eye/sso/login", login).getIntValue("code"));

			// cosmiceyeauth sets the session cookie and the monitor-csrf-token header. The Session
			// is built from the cookie's name=value part, the text before the first semicolon, and
			// from that header.
			HttpResponse<String> entry = EyeTestSupport.send(null, HttpRequest.newBuilder(URI.create(EyeTestSupport.base() + "/eye/cosmiceyeauth?token=ops-token")));
			Session s = new Session(entry.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0],
					entry.headers().firstValue("monitor-csrf-token").orElseThrow());
			// The permissions are the string from the ops server's /permissions answer, passed on
			// unchanged.
			assertEquals("[\"home\"]", EyeTestSupport.get(s, "/eye/user/info").getJSONObject("data").getString("userPermission"));
			// hasPermission is decided by the ops server: home passes, and log gets that server's
			// 403 back as the code.
			assertEquals(0, EyeTestSupport.post(s, "/eye/hasPermission", Map.of("permission", "home")).getIntValue("code"));
			assertEquals(403, EyeTestSupport.post(s, "/eye/hasPermission", Map.of("permission", "log")).getIntValue("code"));
			// the ops platform's DB list, each probed here
			assertEquals("ok", EyeTestSupport.get(s, "/eye/listDB").getJSONObject("data").getJSONArray("dbList").getJSONObject(0).getString("status"));
		} finally {
			ops.stop(0);
		}
	}

	/** Adds a user (password Viewer#2024) through the user route as the admin; its name. */
	private static String addUser(String name, String role, String expireDate) throws Exception {
		// The user's password is always Viewer#2024. expireDate may be null and is put into the
		// body as it is.
		String user = PREFIX + name;
		Map<String, Object> body = new HashMap<>();
		body.put("requestType", "0");
		body.put("userName", user);
		body.put("userPassword", EyeTestSupport.encrypt(user, "Viewer#2024"));
		body.put("userRole", role);
		body.put("userSource", "test");
		body.put("userDescription", "test");
		body.put("expireDate", expireDate);
		// Code 0 is required, so a failed add stops the calling test here rather than later at its
		// login.
		assertEquals(0, EyeTestSupport.post("/eye/permission/user", body).getIntValue("code"));
		return user;
	}
}
