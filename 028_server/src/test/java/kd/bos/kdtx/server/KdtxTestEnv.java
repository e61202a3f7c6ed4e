/*
 * Shared, idempotent setup for the kdtx server tests: it points account 9021 of tenant kdtxt at
 * real databases through system properties, starts one embedded ZooKeeper per JVM, selects the
 * fake MQ and creates the kdtx tables from a bundled SQL script. setUp must run before anything
 * else touches DB or the context, since the platform reads these properties; context must then be
 * called on every thread and after every task run that may have ended the thread's life cycle.
 * txStatus and branchStatus read a single status and return -1 when the row is missing, which the
 * tests use to check deletion.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.curator.test.TestingServer;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Test setup of the kdtx jobs: account 9021 (account ids are numbers: faccount_id) whose routes sys and basedata are the PostgreSQL
 * of KSQL_PG_*, ZooKeeper from Curator's TestingServer (ids), the fakemq, and the kdtx schema.
 */
public final class KdtxTestEnv {
	/**
	 * Tenant and account put into mc.accounts and into every request context built by context();
	 * ReportCommittingTask tests reuse them to build AccountInfo.
	 */
	public static final String TENANT = "kdtxt";
	public static final String ACCOUNT = "9021";
	/**
	 * Static so one ZooKeeper serves every test class in the JVM; configUrl keeps pointing at it.
	 */
	private static TestingServer zk;

	private KdtxTestEnv() {
	}

	/**
	 * A system property wins over an environment variable of the same name; null when neither is
	 * set.
	 */
	public static String setting(String name) {
		String v = System.getProperty(name);
		return v != null ? v : System.getenv(name);
	}

	/** Settings, ZooKeeper, the schema, and a managed thread of the account; skipped without a database. */
	public static void setUp() throws Exception {
		setUp(false);
	}

	/**
	 * As setUp; with splitRoutes route basedata is the MariaDB of KSQL_MYSQL_* (route sys stays on
	 * PostgreSQL), as where an account's business data has a database of its own.
	 */
	public static synchronized void setUp(boolean splitRoutes) throws Exception {
		String url = setting("KSQL_PG_URL");
		// Without the PostgreSQL URL the calling class is skipped, not failed.
		assumeTrue(url != null, "KSQL_PG_URL is not set");
		String inst = instance("1", url, "KSQL_PG");
		String basedata = inst;
		if (splitRoutes) {
			assumeTrue(setting("KSQL_MYSQL_URL") != null, "KSQL_MYSQL_URL is not set");
			System.setProperty("datasource.mariadb", "true");
			basedata = instance("2", setting("KSQL_MYSQL_URL"), "KSQL_MYSQL");
		}
		System.setProperty("mc.accounts", TENANT + ":" + ACCOUNT);
		// Builds the per-account instance list, for example
		// {"9021":[{"routeKey":"sys",...},{"routeKey":"basedata",...}]}; without splitRoutes both
		// entries carry the same database.
		System.setProperty("mc.dbinstances", "{\"" + ACCOUNT + "\":[{\"routeKey\":\"sys\"," + inst + "},{\"routeKey\":\"basedata\","
				+ basedata + "}]}");
		System.setProperty("mq.server", "type=fakemq");
		System.setProperty("clusterName", "kdtxtest");
		System.setProperty("appName", "kdtxapp");
		// LocalDebugProxy: the micro-kernel debug hooks (the cosmic ones are the script engine's, not here)
		System.setProperty("sysServiceLayer", "microkernel");
		if (zk == null) {
			zk = new TestingServer(true);
			System.setProperty("configUrl", zk.getConnectString());
		}
		// The account context has to exist before the DB calls below, which resolve routes through
		// it.
		context();
		if (splitRoutes) {
			// the business database holds the local-tx log
			DB.execute(DBRoute.basedata, "/*dialect*/CREATE TABLE IF NOT EXISTS t_dtx_local_tx_log (fid BIGINT NOT NULL PRIMARY KEY, "
					+ "fxid VARCHAR(64), fseq BIGINT DEFAULT 0 NOT NULL, fcloud_id VARCHAR(64), fapp_id VARCHAR(64), fresource VARCHAR(255), "
					+ "fpara_type VARCHAR(255), fparas TEXT, fcode VARCHAR(100), fbizid VARCHAR(255), fcreate_time DATETIME, "
					+ "fparas_bytes LONGBLOB, fstatus INT DEFAULT 0 NOT NULL)");
		}
		try (InputStream in = KdtxTestEnv.class.getClassLoader().getResourceAsStream("kd/bos/kdtx/server/kdtx_tables.sql")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				// One statement per line: blank lines and lines starting with -- are skipped, so a
				// statement written across several lines would be sent in pieces.
				if (!line.isBlank() && !line.startsWith("--")) {
					DB.execute(DBRoute.base, line);
				}
			}
		}
	}

	private static String instance(String dbtype, String url, String prefix) {
		URI u = URI.create(url.substring(5));
		return "\"dbtype\":\"" + dbtype + "\",\"dbip\":\"" + u.getHost() + "\",\"dbport\":\"" + u.getPort() + "\",\"dbInsatnce\":\""
				+ u.getPath().substring(1) + "\",\"dbuser\":\"" + setting(prefix + "_USER") + "\",\"dbpassword\":\""
				+ setting(prefix + "_PASSWORD") + '"';
	}

	/** A managed thread with the account's context and no kdtx state. */
	public static void context() {
		ThreadLifeCycleManager.start();
		// The argument and the account settings make this thread's context resolve to account
		// 9021's databases.
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId(TENANT);
		rc.setAccountId(ACCOUNT);
		// Clears any xid, branch id or coordinator state a previous test or task left on this
		// thread, so each test starts with no transaction.
		KdtxRequestContext.set(null);
		DtxContext.remove();
		TcContext.remove();
	}

	public static int txStatus(String xid) {
		// Returns -1 rather than throwing when the transaction row does not exist.
		return DB.query(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", new Object[]{xid},
				rs -> rs.next() ? rs.getInt(1) : -1);
	}

	public static int branchStatus(String xid, long seq) {
		return DB.query(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_branch WHERE fxid = ? AND fseq = ?", new Object[]{xid, seq},
				rs -> rs.next() ? rs.getInt(1) : -1);
	}
}
