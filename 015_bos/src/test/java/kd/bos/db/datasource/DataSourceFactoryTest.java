/*
 * Tests how DataSourceFactory turns a tenant, route and account into pooled data sources on a
 * PostgreSQL server, using the account settings that configure() writes as system properties.
 * Those settings are rewritten before each test, and the cached pools of both routes are
 * destroyed, so every test builds its pools from the same settings. The tests cover four things:
 * read and write selection with weighted reads, two routes sharing one pool until the last is
 * destroyed, driver prefixes in generated URLs, and the permission gate that refuses a customer
 * caller.
 */
package kd.bos.db.datasource;

import static kd.bos.db.PgTestSettings.instance;
import static kd.bos.db.PgTestSettings.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.druid.pool.DruidDataSource;

import kd.bos.db.DBType;
import kd.bos.security.PermissionException;
import kd.bos.security.PermissionManager;

/**
 * Routes configured through the account settings (mc.accounts, mc.dbinstances) on the PostgreSQL
 * of KSQL_PG_URL, KSQL_PG_USER and KSQL_PG_PASSWORD (system properties or environment).
 */
class DataSourceFactoryTest {

	/**
	 * Tenant id. mc.accounts joins it to the account with ':', and data-source ids and error
	 * messages join the parts with '#'.
	 */
	private static final String T = "a2tenant";
	private static final String A = "a2acct";

	@BeforeEach
	void configure() {
		// This is an assumption, not an assertion, so every test here is skipped rather than
		// failed when no server is configured. That includes the URL test, which never connects.
		assumeTrue(setting("KSQL_PG_URL") != null, "KSQL_PG_URL is not set");
		System.setProperty("mc.accounts", T + ':' + A);
		// a2main: a write library that serves no reads and two read-only ones weighted 2:1; a2shared: the same database
		System.setProperty("mc.dbinstances", "{\"" + A + "\":[" + instance("a2main", null, ",\"loadFactor\":0") + ','
				+ instance("a2main", null, ",\"readOnly\":true,\"loadFactor\":2") + ','
				+ instance("a2main", null, ",\"readOnly\":true,\"loadFactor\":1") + ',' + instance("a2shared", null, "") + "]}");
		// Drops any pools an earlier test left cached, so the next getDataSource reads the
		// settings just written. The shared route is destroyed first. As the second test shows, a
		// pool only closes when the last route on it is destroyed.
		DataSourceFactory.destoryDataSource(T, "a2shared", A);
		DataSourceFactory.destoryDataSource(T, "a2main", A);
	}

	@Test
	void configuredRouteGivesWorkingWriteAndBalancedReadDataSources() throws SQLException {
		// Passing false asks for the write entry, the one without readOnly. Its loadFactor of 0
		// keeps it out of the read picks below.
		DataSourceInfo w = DataSourceFactory.getDataSource(T, "a2main", A, false);
		assertFalse(w.getDBConfig().isReadOnly());
		assertEquals(DBType.PostgreSQL, w.getDBConfig().getDBType());
		try (Connection con = w.getXDataSource().getConnection(); Statement st = con.createStatement()) {
			// This SQL is not PostgreSQL syntax as written (IF EXISTS … DROP, NVARCHAR, and later
			// TOP and ISNULL). The test relies on connections from this data source accepting that
			// dialect on PostgreSQL.
			st.execute("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_A2_DS') DROP TABLE T_A2_DS");
			st.execute("CREATE TABLE T_A2_DS (FID BIGINT NOT NULL, FNAME NVARCHAR(20))");
			assertEquals(1, st.executeUpdate("INSERT INTO T_A2_DS (FID, FNAME) VALUES (1, 'a')"));
		}
		// Three read picks, enough to see the 2:1 weighting repeat its first entry.
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++) {
			DataSourceInfo r = DataSourceFactory.getDataSource(T, "a2main", A, true);
			assertTrue(r.getDBConfig().isReadOnly());
			ids[i] = r.getDBConfig().getId();
			try (Connection con = r.getXDataSource().getConnection(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("SELECT TOP 1 ISNULL(FNAME, 'x') FROM T_A2_DS")) {
				assertTrue(rs.next());
				assertEquals("a", rs.getString(1));
			}
		}
		// Ids have the form tenant#account#route#n, where n is 1 or 2 for the two read-only
		// entries. Weights 2 and 1 give the pick order 1, 2, 1 over three calls, and the write
		// entry never appears.
		String prefix = T + '#' + A + "#a2main#";
		assertEquals(List.of(prefix + 1, prefix + 2, prefix + 1), List.of(ids));
		List<DBConfig> readOnly = DataSourceFactory.getReadOnlyDBConfigs(T, "a2main", A);
		// Only the two readOnly entries are counted. The write entry is left out even though it is
		// on the same route.
		assertEquals(2, readOnly.size());

		// A route missing from mc.dbinstances fails at lookup. The message carries the
		// tenant#account#route key so the missing entry can be found.
		RuntimeException e = assertThrows(RuntimeException.class, () -> DataSourceFactory.getDataSource(T, "a2none", A, false));
		assertTrue(e.getMessage().contains(T + '#' + A + "#a2none"), e.getMessage());
	}

	@Test
	void routesOnOneDatabaseShareThePoolUntilTheLastIsDestroyed() throws SQLException {
		DataSourceInfo main = DataSourceFactory.getDataSource(T, "a2main", A, false);
		DataSourceInfo shared = DataSourceFactory.getDataSource(T, "a2shared", A, false);
		// a2shared is configured on the same database as a2main, so the factory hands back the
		// very same DataSourceInfo, not an equal copy.
		assertSame(main, shared);
		// The shared route reports a2main as the route whose pool it uses.
		assertEquals("a2main", DataSourceFactory.getSharedRouteKey(T, "a2shared", A));

		// Destroying one of two routes on a pool leaves the pool open, and it still gives valid
		// connections.
		DataSourceFactory.destoryDataSource(T, "a2shared", A);
		assertFalse(main.getXDataSource().unwrap(DruidDataSource.class).isClosed());
		try (Connection con = main.getXDataSource().getConnection()) {
			assertTrue(con.isValid(5));
		}
		DataSourceFactory.destoryDataSource(T, "a2main", A);
		// Once the last route is destroyed, the underlying Druid pool is closed.
		assertTrue(main.getXDataSource().unwrap(DruidDataSource.class).isClosed());
		DataSourceInfo again = DataSourceFactory.getDataSource(T, "a2main", A, false);
		// The next request builds a fresh pool instead of returning the closed one.
		assertNotSame(main, again);
		try (Connection con = again.getXDataSource().getConnection()) {
			assertTrue(con.isValid(5));
		}
	}

	@Test
	void gsAndGs100UrlsTakeTheirOwnDriverAndDialect() {
		// The host, port and database are arbitrary because only the URL prefix is checked. Both
		// DBType enums map gs to the PostgreSQL driver with dbtype=gs, while GS100 takes another
		// driver.
		assertTrue(kd.bos.xdb.datasource.DataSourceURLs.genURL(kd.bos.xdb.datasource.DBType.gs, "h", 1, "d")
				.startsWith("jdbc:ksql:org.postgresql.Driver:dbtype=gs:"));
		assertTrue(DataSourceURLs.genURL(DBType.GS, "h", 1, "d").startsWith("jdbc:ksql:org.postgresql.Driver:dbtype=gs:"));
		assertTrue(DataSourceURLs.genURL(DBType.GS100, "h", 1, "d").contains("ZenithDriver:dbtype=gs100:"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void permissionCheckRefusesCustomerCallers() throws Exception {
		// Reflection reaches the private static customer-class list and adds this test class. That
		// makes the factory call below come from a customer caller.
		Field f = PermissionManager.class.getDeclaredField("CUS_CLASS_LIST");
		f.setAccessible(true);
		List<String> customerClasses = (List<String>) f.get(null);
		customerClasses.add(DataSourceFactoryTest.class.getName());
		// The check is switched on, and with the warn setting off the refused call is expected to
		// throw PermissionException.
		System.setProperty(PermissionManager.PERM_CHECK_ENABLE_KEY, "true");
		System.setProperty(PermissionManager.PERM_CHECK_WARN_KEY, "false");
		try {
			assertThrows(PermissionException.class, () -> DataSourceFactory.getDataSource(T, "a2main", A, false));
		} finally {
			System.clearProperty(PermissionManager.PERM_CHECK_ENABLE_KEY);
			System.clearProperty(PermissionManager.PERM_CHECK_WARN_KEY);
			customerClasses.remove(DataSourceFactoryTest.class.getName());
		}
	}
}
