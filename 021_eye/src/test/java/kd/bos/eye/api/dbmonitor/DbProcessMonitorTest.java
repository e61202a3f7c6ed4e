/*
 * Builds the mc.accounts and mc.dbinstances properties from KSQL_PG_URL, and from KSQL_MYSQL_URL
 * when it is set, before the console starts, so the console's database list holds these servers
 * keyed by host:port. The PostgreSQL test runs a 60 s pg_sleep on its own connection in another
 * thread, polls the process list until it shows up, checks the trace id taken from the statement's
 * leading comment, explains a query, and kills the process, expecting the sleep to end in an
 * exception. The MariaDB test lists a short sleep and explains a query.
 */
package kd.bos.eye.api.dbmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;

/**
 * DB process monitor: the databases of the accounts' data sources (PostgreSQL, and MariaDB
 * when KSQL_MYSQL_URL is set) are listed, their running statements shown, a statement explained and
 * a running one stopped, through the console's dbmonitor routes.
 */
class DbProcessMonitorTest {

	private static String pgAddress;
	private static String myAddress;

	private static String instance(String account, String type, String url, String user, String password) {
		URI u = URI.create(url.substring(5));
		return "\"" + account + "\":[{\"routeKey\":\"sys\",\"dbtype\":\"" + type + "\",\"dbip\":\"" + u.getHost() + "\",\"dbport\":\""
				+ u.getPort() + "\",\"dbInsatnce\":\"" + u.getPath().substring(1) + "\",\"dbuser\":\"" + user
				+ "\",\"dbpassword\":\"" + password + "\"}]";
	}

	@BeforeAll
	static void start() throws Exception {
		String pg = System.getenv("KSQL_PG_URL");
		// Without KSQL_PG_URL the whole class is skipped, not failed.
		assumeTrue(pg != null, "KSQL_PG_URL is not set");
		String my = System.getenv("KSQL_MYSQL_URL");
		// host:port is the form in which the dbmanager list reports a database's address.
		pgAddress = URI.create(pg.substring(5)).getHost() + ":" + URI.create(pg.substring(5)).getPort();
		String instances = instance("a1", "1", pg, System.getenv("KSQL_PG_USER"), System.getenv("KSQL_PG_PASSWORD"));
		// Maps tenant t1 to account a1; a2 is added for MariaDB.
		String accounts = "t1:a1";
		if (my != null) {
			myAddress = URI.create(my.substring(5)).getHost() + ":" + URI.create(my.substring(5)).getPort();
			instances += "," + instance("a2", "2", my, System.getenv("KSQL_MYSQL_USER"), System.getenv("KSQL_MYSQL_PASSWORD"));
			accounts += ",t1:a2";
		}
		System.setProperty("mc.accounts", accounts);
		// The members are wrapped in braces to form one JSON object keyed by account.
		System.setProperty("mc.dbinstances", "{" + instances + "}");
		if (System.getProperty("monitor.es.url") == null) {
			System.setProperty("monitor.es.url", "http://127.0.0.1:9"); // TEMP until EyeTestSupport sets it
		}
		EyeTestSupport.start();
	}

	/**
	 * Fails unless the console answers with code 0, naming the route and the answer in the
	 * message.
	 */
	private static JSONObject post(String path, Map<String, Object> body) throws Exception {
		JSONObject answer = EyeTestSupport.post(path, body);
		assertEquals(0, answer.getIntValue("code"), path + " " + answer);
		return answer;
	}

	/**
	 * The database name serves as both sysDBName and schema.
	 */
	private static Map<String, Object> db(String address, String database) {
		Map<String, Object> body = new HashMap<>();
		body.put("address", address);
		body.put("sysDBName", database);
		body.put("schema", database);
		return body;
	}

	@Test
	void listShowExplainAndKillOnPostgreSQL() throws Exception {
		JSONObject list = EyeTestSupport.get("/eye/dbmonitor/dbmanager");
		assertEquals(0, list.getIntValue("code"), list.toJSONString());
		JSONArray dbs = list.getJSONArray("data");
		// Finds the PostgreSQL entry by the address computed in start; null fails the next
		// assertion with the whole list as its message.
		JSONObject pgDb = dbs.stream().map(o -> (JSONObject) o).filter(o -> pgAddress.equals(o.getString("address"))).findFirst().orElse(null);
		assertNotNull(pgDb, dbs.toJSONString());
		assertEquals("PostgreSQL", pgDb.getString("type"));
		assertTrue(pgDb.getString("psd") == null, "the list hides passwords");

		// The database name is the URL path without its leading slash.
		String database = URI.create(System.getenv("KSQL_PG_URL").substring(5)).getPath().substring(1);
		try (Connection con = DriverManager.getConnection(System.getenv("KSQL_PG_URL"), System.getenv("KSQL_PG_USER"), System.getenv("KSQL_PG_PASSWORD"))) {
			// The statement runs on the common pool and hands back its exception instead of
			// throwing, so a killed statement shows up as a non-null result.
			CompletableFuture<Exception> sleeping = CompletableFuture.supplyAsync(() -> {
				try (Statement st = con.createStatement()) {
					// The leading comment holds the trace id that the process list is expected to
					// report for this statement.
					st.execute("/*a1b2c3d4e5f6a7b8*/ select pg_sleep(60)");
					return null;
				} catch (Exception e) {
					return e;
				}
			});
			JSONObject process = null;
			// Polls up to 50 times, 100 ms apart (about 5 s), until the sleeping statement is
			// listed.
			for (int i = 0; i < 50 && process == null; i++) {
				Thread.sleep(100);
				JSONArray processes = post("/eye/dbmonitor/processListQuery", db(pgAddress, database)).getJSONArray("data");
				process = processes.stream().map(o -> (JSONObject) o).filter(o -> o.getString("sql").contains("pg_sleep(60)")).findFirst().orElse(null);
			}
			assertNotNull(process, "the sleeping statement is listed");
			assertEquals("a1b2c3d4e5f6a7b8", process.getString("traceId"));

			Map<String, Object> explain = db(pgAddress, database);
			explain.put("sql", "select * from pg_class where relname = 'x'");
			assertTrue(post("/eye/dbmonitor/explainSQL", explain).getJSONArray("data").toJSONString().contains("Scan"));

			Map<String, Object> kill = db(pgAddress, database);
			// The pid comes from the listed process, so the kill targets exactly the sleeping
			// statement.
			kill.put("pid", process.getString("pid"));
			post("/eye/dbmonitor/killSQL", kill);
			// Waits up to 20 s; a non-null result means the sleep ended in an error instead of
			// running its full 60 s.
			Exception cancelled = sleeping.get(20, TimeUnit.SECONDS);
			assertNotNull(cancelled, "the statement was cancelled");
		}

		// an address that is not monitored is refused
		assertEquals(-1, EyeTestSupport.post("/eye/dbmonitor/processListQuery", db("127.0.0.1:1", database)).getIntValue("code"));
	}

	@Test
	void processListAndExplainOnMariaDB() throws Exception {
		// myAddress is set only when KSQL_MYSQL_URL was present at start.
		assumeTrue(myAddress != null, "KSQL_MYSQL_URL is not set");
		EyeTestSupport.get("/eye/dbmonitor/dbmanager");
		String database = URI.create(System.getenv("KSQL_MYSQL_URL").substring(5)).getPath().substring(1);
		// The JDBC URL is rebuilt from myAddress and the database name.
		try (Connection con = DriverManager.getConnection("jdbc:mysql://" + myAddress + "/" + database, System.getenv("KSQL_MYSQL_USER"), System.getenv("KSQL_MYSQL_PASSWORD"))) {
			// A failed statement is wrapped in IllegalStateException and surfaces from get below
			// as an ExecutionException.
			CompletableFuture<Void> sleeping = CompletableFuture.runAsync(() -> {
				try (Statement st = con.createStatement()) {
					st.execute("select sleep(3)");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			JSONArray processes = null;
			// Up to 25 polls 100 ms apart, about 2.5 s, which is within the 3 s sleep; the loop
			// stops as soon as the statement is listed.
			for (int i = 0; i < 25; i++) {
				Thread.sleep(100);
				processes = post("/eye/dbmonitor/processListQuery", db(myAddress, database)).getJSONArray("data");
				if (processes.toJSONString().contains("sleep(3)")) {
					break;
				}
			}
			assertTrue(processes.toJSONString().contains("sleep(3)"), processes.toJSONString());
			// Waits for the sleep to end, so the connection is idle before it is closed.
			sleeping.get(20, TimeUnit.SECONDS);
		}
		Map<String, Object> explain = db(myAddress, database);
		explain.put("sql", "select 1");
		assertFalse(post("/eye/dbmonitor/explainSQL", explain).getJSONArray("data").isEmpty());
	}
}
