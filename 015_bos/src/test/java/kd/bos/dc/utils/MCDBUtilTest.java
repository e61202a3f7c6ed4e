/*
 * Checks against a live PostgreSQL that MCDBUtil returns a raw driver connection when no account
 * is given, and a pooled Druid connection otherwise, with one pool per account id. The URL and
 * credentials come from setting, and the test is skipped when the URL is unset. It seeds
 * t_open_3rdapps first and then compares the pools behind several connections. It closes the pool
 * of account 1 with removeDataSouce and checks that the next request for that account builds a new
 * pool while the pool of account 10 stays open.
 */
package kd.bos.dc.utils;

import static kd.bos.db.PgTestSettings.setting;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import kd.bos.dc.api.model.Account;

/**
 * Management-centre connections on the PostgreSQL of KSQL_PG_URL, KSQL_PG_USER and KSQL_PG_PASSWORD.
 */
class MCDBUtilTest {

	/**
	 * Starts from the driver and URL properties that MCDBUtil builds, then adds the credentials
	 * under the keys username and password.
	 */
	private static Properties props() {
		Properties p = MCDBUtil.getDBProperties("org.postgresql.Driver", setting("KSQL_PG_URL"));
		p.setProperty("username", setting("KSQL_PG_USER"));
		p.setProperty("password", setting("KSQL_PG_PASSWORD"));
		return p;
	}

	private static Account account(String id) {
		Account account = new Account();
		account.setAccountId(id);
		return account;
	}

	/**
	 * Reaches the pool through the pooled connection's holder; the casts throw if MCDBUtil
	 * returned a connection that is not pooled.
	 */
	private static DruidDataSource pool(Connection con) {
		return (DruidDataSource) ((DruidPooledConnection) con).getConnectionHolder().getDataSource();
	}

	@Test
	void rawDriverConnectionAndOnePoolPerAccount() throws Exception {
		assumeTrue(setting("KSQL_PG_URL") != null, "KSQL_PG_URL is not set");
		// the pools validate connections with a row of the management centre's table
		try (Connection raw = MCDBUtil.getConnection(props()); Statement st = raw.createStatement()) {
			assertFalse(raw instanceof DruidPooledConnection);
			st.execute("create table if not exists t_open_3rdapps (fid bigint)");
			// Inserts a row only when the table is empty, so repeated runs keep exactly one row.
			st.execute("insert into t_open_3rdapps select 1 where not exists (select 1 from t_open_3rdapps)");
		}
		DruidDataSource ds1;
		DruidDataSource ds10;
		try (Connection c1 = MCDBUtil.getConnection(account("1"), props());
				Connection c1b = MCDBUtil.getConnection(account("1"), props());
				Connection c10 = MCDBUtil.getConnection(account("10"), props())) {
			ds1 = pool(c1);
			ds10 = pool(c10);
			assertSame(ds1, pool(c1b));
			assertNotSame(ds1, ds10);
			assertTrue(c10.isValid(5));
		}
		try {
			MCDBUtil.removeDataSouce("1");
			assertTrue(ds1.isClosed());
			assertFalse(ds10.isClosed());
			try (Connection c1 = MCDBUtil.getConnection(account("1"), props())) {
				assertNotSame(ds1, pool(c1));
				assertTrue(c1.isValid(5));
			}
		} finally {
			// Runs even when an assertion fails, so neither pool outlives the test.
			MCDBUtil.removeDataSouce("1");
			MCDBUtil.removeDataSouce("10");
		}
	}
}
