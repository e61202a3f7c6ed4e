/*
 * Sets up system properties, a ZooKeeper, the thread's request context and the dts tables for the
 * integration tests. servers() must run first because later steps read the properties it sets.
 * context() then binds the account to the thread and calls dtsOn(). tables() runs the init classes
 * and the shipped scripts through DB on route basedata. setting() lets a system property override
 * the environment variable of the same name.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.curator.test.TestingServer;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.init.table.TableInitialize;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Test setup of the dts jobs: account "dtsacc" (tenant "dtst") whose routes sys and basedata are the
 * PostgreSQL of KSQL_PG_*, Redis of REDIS_URL for the "dts" caches, ZooKeeper from Curator's
 * TestingServer (left running until the JVM ends), and the in-process fakemq.
 */
public final class DtsTestEnv {
	public static final String TENANT = "dtst";
	public static final String ACCOUNT = "dtsacc";

	private DtsTestEnv() {
	}

	/**
	 * Returns the system property if set, else the environment variable, else null; servers()
	 * turns a null into a skipped test.
	 */
	public static String setting(String name) {
		String v = System.getProperty(name);
		return v != null ? v : System.getenv(name);
	}

	/**
	 * Static, so all tests in the JVM share one server and one configUrl.
	 */
	private static TestingServer zk;

	/**
	 * Database, Redis and MQ settings and a ZooKeeper (Curator's TestingServer, as configUrl; ids and
	 * electors live there); the test is skipped when the servers are not given.
	 */
	public static synchronized void servers() throws Exception {
		String url = setting("KSQL_PG_URL");
		String redis = setting("REDIS_URL");
		// assumeTrue marks the test skipped, not failed, when either setting is missing.
		assumeTrue(url != null && redis != null, "KSQL_PG_URL or REDIS_URL is not set");
		URI u = URI.create(url.substring(5));
		// getPath().substring(1) strips the leading slash, so path /db gives instance db.
		String inst = "\"dbtype\":\"1\",\"dbip\":\"" + u.getHost() + "\",\"dbport\":\"" + u.getPort() + "\",\"dbInsatnce\":\""
				+ u.getPath().substring(1) + "\",\"dbuser\":\"" + setting("KSQL_PG_USER") + "\",\"dbpassword\":\""
				+ setting("KSQL_PG_PASSWORD") + '"';
		System.setProperty("mc.accounts", TENANT + ":" + ACCOUNT);
		// Routes sys and basedata both point at the same database instance.
		System.setProperty("mc.dbinstances", "{\"" + ACCOUNT + "\":[{\"routeKey\":\"sys\"," + inst + "},{\"routeKey\":\"basedata\","
				+ inst + "}]}");
		System.setProperty("redis.serversForCache", redis);
		System.setProperty("mq.server", "type=fakemq");
		System.setProperty("clusterName", "dtstest");
		System.setProperty("appName", "dtsapp");
		System.setProperty("dts.tableinit.enable", "true");
		// The server and configUrl are set only on the first call, so repeated calls keep the same
		// ZooKeeper.
		if (zk == null) {
			zk = new TestingServer(true);
			System.setProperty("configUrl", zk.getConnectString());
		}
	}

	/** A managed thread with the account's context, dts switched on for the account. */
	public static void context() {
		// Callers that run setup again on the same thread end the lifecycle first, as
		// FullLoadRetryUpgradeTest's @BeforeEach does.
		ThreadLifeCycleManager.start();
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId(TENANT);
		rc.setAccountId(ACCOUNT);
		dtsOn();
	}

	/** The dts tables on route basedata: the init classes', then the scripts shipped with 017 and 047. */
	public static void tables() throws Exception {
		TableInitialize.initTable();
		// The entry script runs only when initTable() left this table absent.
		if (!DB.exitsTable(DBRoute.basedata, "t_dts_table_config_entry")) {
			script("kd/bos/orm/datasync/dts_table_config_entry.sql");
		}
		// Runs on every call, including each @BeforeEach of FullLoadRetryUpgradeTest.
		script("kd/bos/dts/dts_tables.sql");
	}

	/** Installs 029's KSQL procedures of PostgreSQL (P_ALTERPK, P_ALTERCOLUMN), as a deployment does. */
	public static void pgProcedures() throws Exception {
		// Uses plain JDBC rather than DB, with the same URL and credentials as servers() reads.
		try (Connection con = DriverManager.getConnection(setting("KSQL_PG_URL"), setting("KSQL_PG_USER"), setting("KSQL_PG_PASSWORD"));
				Statement stmt = con.createStatement();
				InputStream in = DtsTestEnv.class.getResourceAsStream("/kd/bos/ksql/procedures/postgresql/procedures.sql")) {
			// The whole file goes to the server as a single statement string, unlike script(),
			// which splits by line.
			stmt.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs a KSQL script of one statement a line ("--" lines are comments). */
	private static void script(String resource) throws Exception {
		try (InputStream in = DtsTestEnv.class.getClassLoader().getResourceAsStream(resource)) {
			// Splitting on newlines means a statement cannot span lines; trim removes a trailing
			// carriage return.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				// Trims first, then strips one trailing semicolon: "DROP X; " becomes "DROP X".
				String statement = line.trim().replaceAll(";$", "");
				if (!statement.isEmpty() && !statement.startsWith("--")) {
					DB.execute(DBRoute.basedata, statement);
				}
			}
		}
	}

	/** Dts switched on for the account (the account directory stand-in leaves it off). */
	public static void dtsOn() {
		// The Account only carries tenant, account and the dts flag into DtsAccountPower.
		Account account = new Account();
		account.setTenantId(TENANT);
		account.setAccountId(ACCOUNT);
		account.setDtsEnable(true);
		DtsAccountPower.setAccountDtsPower(account);
	}
}
