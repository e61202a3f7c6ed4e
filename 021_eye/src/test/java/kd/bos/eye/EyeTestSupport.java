/*
 * Boots one shared console for the integration tests and gives them HTTP helpers that act like a
 * logged-in browser. start sets every system property before EyeServerService starts, so the
 * server sees them from the outset. It then logs in once to post the database settings, and again
 * to get the admin session the other helpers use by default. Each request carries the session's
 * cookie and CSRF header, and passwords are RSA-encrypted with the key the console hands out.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.apache.curator.test.TestingServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.service.EyeServerService;
import kd.bos.stubs.es.EsTestServer;

/**
 * The console as the program starts it, once per test JVM: ZooKeeper (curator-test) as configUrl,
 * the in-process Elasticsearch stand-in as the monitor storage (gov.reporter.es.url, see es()),
 * the in-process Redis fake of the light-weight node for sessions, the console started by
 * EyeServerService on a free EYE_HTTP_PORT, the monitor DB (the PostgreSQL of KSQL_PG_*) set through
 * the console's own dbConfig route by the first login, then a login as the seeded admin. Tests are
 * skipped when KSQL_PG_URL is not set.
 */
public final class EyeTestSupport {

	/**
	 * The seeded admin, handed to the console as monitor.user and monitor.password during start.
	 */
	public static final String ADMIN = "eyeadmin";
	public static final String ADMIN_PASSWORD = "Eye#Admin2024";

	/**
	 * A single client shared by all tests. It stores no cookies, so each request sets the session
	 * cookie itself.
	 */
	private static final HttpClient http = HttpClient.newHttpClient();
	private static TestingServer zk;
	private static EsTestServer es;
	/**
	 * Set once the server has started; later calls to start return at once when it is set.
	 */
	private static String base;
	private static Session admin;

	/** A logged-in browser: its Auth_Token cookie and CSRF token. */
	public static final class Session {
		public final String cookie;
		public final String csrf;

		public Session(String cookie, String csrf) {
			this.cookie = cookie;
			this.csrf = csrf;
		}
	}

	private EyeTestSupport() {
	}

	/** Starts everything once and logs the admin in. */
	public static synchronized void start() throws Exception {
		// This check comes before the early return, so every test, not only the first, is skipped
		// when there is no database.
		assumeTrue(System.getenv("KSQL_PG_URL") != null, "KSQL_PG_URL is not set");
		if (base != null) {
			return;
		}
		// TestingServer(true) starts ZooKeeper on a free port right away; its connect string
		// becomes configUrl, which ThreadDumpUtil also reads.
		zk = new TestingServer(true);
		System.setProperty("configUrl", zk.getConnectString());
		System.setProperty("clusterName", "eyetest");
		System.setProperty("appName", "eyetest");
		System.setProperty("bos.checkThreadContext", "false");
		System.setProperty("lightweightdeploy", "true");
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
		System.setProperty("encrypt.key", "eye-test-key");
		System.setProperty("monitor.user", ADMIN);
		// The password is stored encoded with Encrypters rather than as plain text.
		System.setProperty("monitor.password", Encrypters.encode(ADMIN_PASSWORD));
		// An in-process Elasticsearch server starts only when the run gave no storage URL, so
		// setting either property points the console at a real cluster.
		if (System.getProperty("gov.reporter.es.url") == null && System.getProperty("monitor.es.url") == null) {
			es = EsTestServer.start();
			System.setProperty("gov.reporter.es.url", es.getUrl() + "/");
		}
		// freePort closes its socket before returning, so the console can bind the port.
		int port = freePort();
		System.setProperty("EYE_HTTP_PORT", String.valueOf(port));
		// The procedures are installed before the console starts, as a deployment would already
		// have them in place.
		pgProcedures();
		new EyeServerService().start();
		// Every helper appends paths such as /eye/login to this base.
		base = "http://127.0.0.1:" + port + "/monitor";

		// before the monitor DB is set only monitor.user may log in, and may only set the DB
		Session first = login(ADMIN, ADMIN_PASSWORD);
		JSONObject db = post(first, "/eye/config/dbConfig", dbConfig());
		// A nonzero code stops the whole start, since no test can run without the monitor DB.
		if (db.getIntValue("code") != 0) {
			throw new IllegalStateException("dbConfig failed: " + db);
		}
		// Logging in again after the DB is set gives the admin session that the one-argument get
		// and post use.
		admin = login(ADMIN, ADMIN_PASSWORD);
	}

	private static Map<String, Object> dbConfig() throws Exception {
		URI uri = URI.create(System.getenv("KSQL_PG_URL").substring("jdbc:".length()));
		Map<String, Object> body = new HashMap<>();
		body.put("requestType", 2);
		body.put("dbType", 5);
		body.put("ip", uri.getHost());
		body.put("port", String.valueOf(uri.getPort()));
		body.put("dbName", uri.getPath().substring(1));
		body.put("userName", System.getenv("KSQL_PG_USER"));
		// Encrypted under the key DBConfig, the name the public key is fetched for when the
		// database settings are posted.
		body.put("password", encrypt("DBConfig", System.getenv("KSQL_PG_PASSWORD")));
		return body;
	}

	/** Account a1 of tenant t1, its route sys on the PostgreSQL of KSQL_PG_* (set before start()). */
	public static void useSysRoute() {
		assumeTrue(System.getenv("KSQL_PG_URL") != null, "KSQL_PG_URL is not set");
		// substring(5) removes the same jdbc: prefix as dbConfig does.
		URI u = URI.create(System.getenv("KSQL_PG_URL").substring(5));
		// Builds route sys of account a1 from the same host, port, database and credentials as the
		// monitor DB.
		System.setProperty("mc.accounts", "t1:a1:acct1");
		System.setProperty("mc.dbinstances", "{\"a1\":[{\"routeKey\":\"sys\",\"dbtype\":\"1\",\"dbip\":\"" + u.getHost()
				+ "\",\"dbport\":\"" + u.getPort() + "\",\"dbInsatnce\":\"" + u.getPath().substring(1) + "\",\"dbuser\":\""
				+ System.getenv("KSQL_PG_USER") + "\",\"dbpassword\":\"" + System.getenv("KSQL_PG_PASSWORD") + "\"}]}");
	}

	/** 028's schema (KSQL) on route sys, as the coordinator creates it. */
	public static void createDtxTables() throws Exception {
		// The request context of tenant t1 and account a1 selects whose route sys the statements
		// run on; closing it ends that context.
		try (AutoCloseable ignored = new RequestContextInfo("t1", "a1").setupThreadRequestContext()) {
			// The path is relative to the working directory, so tests must run from a module
			// folder next to 028_server.
			for (String line : Files.readAllLines(Paths.get("../028_server/src/main/resources/kd/bos/kdtx/server/kdtx_tables.sql"))) {
				// Each non-comment line is executed as one statement, so every statement in that
				// file must stay on a single line.
				if (!line.startsWith("--") && !line.trim().isEmpty()) {
					DB.execute(DBRoute.of("sys"), line);
				}
			}
		}
	}

	/** Saves a unified config value through /eye/unifiedconfig, as the config page does. */
	public static void setConfig(String key, String value) throws Exception {
		// The current record is queried first, so the save sends every field back unchanged apart
		// from value.
		JSONObject config = post("/eye/unifiedconfig", Map.of("requestType", "query", "key", key))
				.getJSONObject("data").getJSONArray("configData").getJSONObject(0);
		config.put("value", value);
		config.put("requestType", "save");
		assertEquals(0, post("/eye/unifiedconfig", config).getIntValue("code"));
	}

	/**
	 * Logs in through /eye/login as a browser does: the public key for the user, the verify code
	 * image for a new loginId (the code is read where that route stored it), the encrypted
	 * password, and the verifyCode cookie. Fails unless the answer's code is 0.
	 */
	public static Session login(String user, String password) throws Exception {
		HttpResponse<String> response = loginResponse(user, password);
		JSONObject json = JSON.parseObject(response.body());
		if (json.getIntValue("code") != 0) {
			throw new IllegalStateException("login failed: " + json);
		}
		// Keeps only the name=value part of the first Set-Cookie, dropping attributes such as
		// Path, so it can be sent back as a Cookie header. orElseThrow fails the login when no
		// cookie came.
		String cookie = response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		// The CSRF token arrives in a response header; when it is absent, null is kept and send
		// omits the header.
		return new Session(cookie, response.headers().firstValue("monitor-csrf-token").orElse(null));
	}

	/** The raw answer of /eye/login for this user and password, with a right verify code. */
	public static HttpResponse<String> loginResponse(String user, String password) throws Exception {
		// A fresh random loginId per attempt keeps the verify codes of separate logins apart.
		String loginId = UUID.randomUUID().toString();
		return loginResponse(user, password, loginId, verifyCode(loginId));
	}

	/** Fetches the verify code image for the loginId; the code that route stored for it. */
	public static String verifyCode(String loginId) throws Exception {
		http.send(HttpRequest.newBuilder(URI.create(base + "/eye/verifyCode?loginId=" + loginId)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// Reads the code from the session cache under monitor-verifycode- plus the loginId, where
		// the verifyCode route stored it, so the test never reads the image.
		return (String) SessionStore.get().getCache().get("monitor-verifycode-" + loginId, loginId);
	}

	/** The raw answer of /eye/login with this verify code (sent in the verifyCode cookie). */
	public static HttpResponse<String> loginResponse(String user, String password, String loginId, String code) throws Exception {
		Map<String, String> body = new HashMap<>();
		body.put("username", user);
		// The public key is fetched for the user name, so the password must be encrypted under
		// that same name.
		body.put("password", encrypt(user, password));
		body.put("loginId", loginId);
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/eye/login"))
				.header("Content-Type", "application/json").header("Cookie", "verifyCode=" + code)
				.POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body))).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** The password encrypted with the public key that /eye/getPublicKey gives for the key. */
	public static String encrypt(String key, String plain) throws Exception {
		JSONObject json = JSON.parseObject(send(null, HttpRequest.newBuilder(URI.create(base + "/eye/getPublicKey?key=" + key))).body());
		// The key arrives as Base64 of an X.509 SubjectPublicKeyInfo, hence X509EncodedKeySpec.
		byte[] der = Base64.getDecoder().decode(json.getJSONObject("data").getString("publicKey"));
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		// With PKCS#1 v1.5 padding, plain text longer than the key size less 11 bytes fails in
		// doFinal; short passwords fit.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	/** The Elasticsearch stand-in the console's storage points at (null when the test set gov.reporter.es.url or monitor.es.url first). */
	public static EsTestServer es() {
		return es;
	}

	/** The admin's session. */
	public static Session admin() {
		return admin;
	}

	/** The console's base URL, http://127.0.0.1:port/monitor. */
	public static String base() {
		return base;
	}

	/** GET path (below /monitor, e.g. "/eye/home") as the admin; the answer's JSON. */
	public static JSONObject get(String path) throws Exception {
		return get(admin, path);
	}

	public static JSONObject get(Session session, String path) throws Exception {
		return JSON.parseObject(send(session, HttpRequest.newBuilder(URI.create(base + path))).body());
	}

	/** POST the body as JSON (a String is sent as it is) as the admin; the answer's JSON. */
	public static JSONObject post(String path, Object body) throws Exception {
		return post(admin, path, body);
	}

	public static JSONObject post(Session session, String path, Object body) throws Exception {
		// A String body is taken to be JSON already, which lets a test send a malformed body.
		String text = body instanceof String ? (String) body : JSON.toJSONString(body);
		return JSON.parseObject(send(session, HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(text))).body());
	}

	/** Sends the request with the session's cookie and CSRF header (none for a null session). */
	public static HttpResponse<String> send(Session session, HttpRequest.Builder request) throws Exception {
		if (session != null) {
			request.header("Cookie", session.cookie);
			if (session.csrf != null) {
				request.header("monitor-csrf-token", session.csrf);
			}
		}
		// Bodies are read as UTF-8 whatever charset the response declares.
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** A connection to the monitor DB (the PostgreSQL of KSQL_PG_*). */
	public static Connection pg() throws Exception {
		return DriverManager.getConnection(System.getenv("KSQL_PG_URL"), System.getenv("KSQL_PG_USER"), System.getenv("KSQL_PG_PASSWORD"));
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return, so the port is
		// free to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The KSQL procedures of PostgreSQL (P_ALTERPK), as a deployment installs them. */
	private static void pgProcedures() throws Exception {
		// The whole file goes to the driver in one execute, which PostgreSQL runs as several
		// statements in one string.
		try (Connection con = pg(); var in = EyeTestSupport.class.getResourceAsStream("/kd/bos/ksql/procedures/postgresql/procedures.sql")) {
			con.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
