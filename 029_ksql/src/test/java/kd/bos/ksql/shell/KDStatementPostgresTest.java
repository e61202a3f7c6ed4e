/*
 * Runs KSQL through a jdbc:ksql: PostgreSQL connection. It covers translation, execution, update
 * counts, batches, translation errors and the sync hook registered with DtsSqlHandle. Both tests
 * get their connection from connect, so both are skipped when KSQL_PG_URL is unset.
 */
package kd.bos.ksql.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

/**
 * KSQL through a jdbc:ksql: connection on a real PostgreSQL (.ci/run starts one). The database is
 * given by KSQL_PG_URL, KSQL_PG_USER and KSQL_PG_PASSWORD (system properties or environment).
 */
class KDStatementPostgresTest {

	private static String setting(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}

	private static Connection connect() throws SQLException {
		String url = setting("KSQL_PG_URL");
		assumeTrue(url != null, "KSQL_PG_URL is not set");
		// assumeTrue aborts the calling test as skipped, so callers need no check of their own.
		return DriverManager.getConnection("jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:" + url,
				setting("KSQL_PG_USER"), setting("KSQL_PG_PASSWORD"));
	}

	@Test
	void executeTranslatesRunsAndCallsTheSyncHook() throws SQLException {
		List<String> synced = new ArrayList<>();
		// The hook records each KSQL text it is handed, and the assertions below find the
		// untranslated KSQL there.
		BiConsumer<String, Object[]> hook = (ksql, params) -> synced.add(ksql);
		DtsSqlHandle.register(hook);
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			assertInstanceOf(KDConnection.class, con);
			// The conditional drop lets the test start clean when an earlier run failed before
			// reaching the DROP at its end.
			stmt.execute("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_KSQL_STMT') DROP TABLE T_KSQL_STMT");
			stmt.execute("CREATE TABLE T_KSQL_STMT (FID BIGINT NOT NULL, FNAME NVARCHAR(50) DEFAULT ' ', PRIMARY KEY (FID))");
			assertEquals(1, stmt.executeUpdate("INSERT INTO T_KSQL_STMT (FID, FNAME) VALUES (1, 'a')"));
			assertEquals(1, stmt.executeUpdate("INSERT INTO T_KSQL_STMT (FID, FNAME) VALUES (2, 'b')"));
			try (ResultSet rs = stmt.executeQuery("SELECT TOP 1 ISNULL(FNAME, 'x') FROM T_KSQL_STMT ORDER BY FID DESC")) {
				assertTrue(rs.next());
				assertEquals("b", rs.getString(1));
				assertFalse(rs.next());
			}
			// || appends 'z' to both rows, so the update count is 2.
			assertEquals(2, stmt.executeUpdate("UPDATE T_KSQL_STMT SET FNAME = FNAME || 'z'"));
			assertTrue(synced.contains("INSERT INTO T_KSQL_STMT (FID, FNAME) VALUES (1, 'a')"));
			assertTrue(synced.contains("UPDATE T_KSQL_STMT SET FNAME = FNAME || 'z'"));
			// a cleared batch runs nothing
			stmt.addBatch("DELETE FROM T_KSQL_STMT");
			stmt.clearBatch();
			// clearBatch emptied the batch, so executeBatch returns a zero-length array and the
			// DELETE never runs.
			assertEquals(0, stmt.executeBatch().length);
			// a statement with a result set type translates as well
			try (Statement typed = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					ResultSet rs = typed.executeQuery("SELECT TOP 1 FNAME FROM T_KSQL_STMT ORDER BY FID")) {
				assertTrue(rs.next());
			}

			SQLException e = assertThrows(SQLException.class, () -> stmt.executeQuery("SELEC FID FROM T_KSQL_STMT"));
			// The misspelt SELECT fails in translation, before the database is reached, and the
			// message says so.
			assertTrue(e.getMessage().startsWith("translate sql exception"));
			stmt.execute("DROP TABLE T_KSQL_STMT");
		} finally {
			// Registration is static, so the hook is removed in finally to keep it out of later
			// tests.
			DtsSqlHandle.unregister(hook);
		}
	}

	@Test
	void testQueryRunsOnceInTenMinutesPerConnection() throws SQLException {
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			try (ResultSet first = stmt.executeQuery("SELECT 1")) {
				assertTrue(first.next());
				assertEquals(1, first.getInt(1));
			}
			try (ResultSet second = stmt.executeQuery("SELECT 1")) {
				// The same SELECT 1, repeated at once on this connection, yields no row.
				assertFalse(second.next());
			}
		}
	}
}
