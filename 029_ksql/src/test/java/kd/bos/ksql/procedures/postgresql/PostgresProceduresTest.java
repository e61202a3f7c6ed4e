/*
 * Installs the PostgreSQL procedures through a plain connection and calls them through a
 * jdbc:ksql: connection to the same database. Every result is checked on the plain connection. The
 * test is skipped when KSQL_PG_URL is unset. The two tables are dropped both before the test and
 * in its finally block, so a run left behind by a failure does not break the next one.
 */
package kd.bos.ksql.procedures.postgresql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The PostgreSQL procedures, installed from procedures.sql and called by the KSQL that the tree runs, on a
 * jdbc:ksql: connection to the PostgreSQL given by KSQL_PG_URL, KSQL_PG_USER and KSQL_PG_PASSWORD.
 */
class PostgresProceduresTest {

	/**
	 * A system property wins over an environment variable of the same name, and the result is null
	 * when neither is set.
	 */
	private static String setting(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}

	private static boolean exists(Statement stmt, String sql) throws SQLException {
		try (ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next();
		}
	}

	private static boolean table(Statement stmt, String table) throws SQLException {
		// The checks use lower-case names because PostgreSQL folds unquoted identifiers to lower
		// case, while the KSQL passes them in upper case.
		return exists(stmt, "SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = '" + table + "'");
	}

	@Test
	void fastIndexMoveRenamesAndDropsThroughTheProcedures() throws Exception {
		String url = setting("KSQL_PG_URL");
		assumeTrue(url != null, "KSQL_PG_URL is not set");
		try (Connection raw = DriverManager.getConnection(url, setting("KSQL_PG_USER"), setting("KSQL_PG_PASSWORD"));
				Statement check = raw.createStatement();
				Connection con = DriverManager.getConnection("jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:" + url,
						setting("KSQL_PG_USER"), setting("KSQL_PG_PASSWORD"));
				Statement stmt = con.createStatement();
				InputStream in = PostgresProceduresTest.class.getResourceAsStream("/kd/bos/ksql/procedures/postgresql/procedures.sql")) {
			// The whole script goes to the server in one execute, unlike the Derby test, which
			// splits it on ';'.
			check.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			check.execute("DROP TABLE IF EXISTS t_pgproc, t_pgproc$pktemp");
			check.execute("CREATE TABLE t_pgproc$pktemp (fid BIGINT NOT NULL, fname VARCHAR(20))");
			check.execute("CREATE INDEX idx_pgproc ON t_pgproc$pktemp (fname)");
			try {
				// 053's ActionUtil.renameTable: the PK temp table takes the table's name
				stmt.execute("exec p_ModifyObjectName '', 'T_PGPROC$PKTEMP', 'T_PGPROC', 'OBJECT',''");
				// The table now answers to t_pgproc, so the upper-case names in the KSQL reached
				// the lower-case table.
				assertTrue(table(check, "t_pgproc"));
				assertFalse(table(check, "t_pgproc$pktemp"));
				// a table that is not there is left alone
				stmt.execute("exec p_ModifyObjectName '', 'T_PGPROC$PKTEMP', 'T_PGPROC', 'OBJECT',''");
				// The repeated call has no source table, yet it raises no error and t_pgproc
				// survives it.
				assertTrue(table(check, "t_pgproc"));

				// Neither the trailing ';' nor the mixed-case procedure name stops the call from
				// reaching p_dropidx.
				stmt.execute("EXEC p_DropIdx 'IDX_PGPROC', 'T_PGPROC';");
				assertFalse(exists(check, "SELECT 1 FROM pg_indexes WHERE indexname = 'idx_pgproc'"));

				stmt.execute("EXEC P_MODIFYOBJECTNAME 'T_PGPROC', 'FNAME', 'FTITLE', 'COLUMN', 'VARCHAR(20)'");
				assertTrue(exists(check, "SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema() "
						+ "AND table_name = 't_pgproc' AND column_name = 'ftitle'"));
			} finally {
				check.execute("DROP TABLE IF EXISTS t_pgproc, t_pgproc$pktemp");
			}
		}
	}
}
