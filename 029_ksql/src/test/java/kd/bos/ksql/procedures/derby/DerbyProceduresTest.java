/*
 * Runs KSQL translated for type 10 against an in-memory Derby database into which the procedures
 * script has been loaded. Each test then reads Derby's catalog tables to see what each procedure
 * did. A single connection is shared by all tests: it is opened and loaded once before them and
 * closed after. Each test creates tables with its own names, so the order in which the tests run
 * does not matter.
 */
package kd.bos.ksql.procedures.derby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.ksql.TransUtil;

/** The Derby procedures, installed from procedures.sql and reached through the Derby translation of KSQL. */
class DerbyProceduresTest {
	private static Connection con;

	@BeforeAll
	static void install() throws Exception {
		// An in-memory database with create=true lives only inside this JVM, so the test tables
		// never exist at the start of a run.
		con = DriverManager.getConnection("jdbc:derby:memory:ksqlprocs;create=true");
		try (InputStream in = DerbyProceduresTest.class.getResourceAsStream("/kd/bos/ksql/procedures/derby/procedures.sql");
				Statement stmt = con.createStatement()) {
			// Each piece goes to execute on its own, so the script is cut at every ';' after
			// whole-line -- comments are removed. As a result, a ';' inside a procedure body or a
			// string literal would split a statement.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
				// Blank pieces, such as the one after the final ';', are skipped.
				if (!sql.isBlank()) {
					stmt.execute(sql.trim());
				}
			}
		}
	}

	@AfterAll
	static void close() throws SQLException {
		con.close();
	}

	private static void run(String ksql) throws Exception {
		try (Statement stmt = con.createStatement()) {
			// Every statement is translated for type 10 before Derby sees it, so these tests
			// exercise the translation and the procedures together.
			stmt.execute(TransUtil.translate(ksql, 10));
		}
	}

	private static boolean exists(String sql) throws SQLException {
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next();
		}
	}

	private static boolean columnExists(String table, String column) throws SQLException {
		// Derby stores unquoted names in upper case, so callers pass table and column names in
		// upper case.
		return exists("SELECT 1 FROM SYS.SYSCOLUMNS C, SYS.SYSTABLES T WHERE C.REFERENCEID = T.TABLEID AND T.TABLENAME = '"
				+ table + "' AND C.COLUMNNAME = '" + column + "'");
	}

	@Test
	void proceduresRunFromTranslatedKsql() throws Exception {
		run("CREATE TABLE T_PROC (FID INT NOT NULL, FNAME VARCHAR(20))");
		// IF EXISTS becomes CALL IFEXIST(condition, '0|1', statement)
		run("IF NOT EXISTS (SELECT 1 FROM T_PROC WHERE FID = 1) INSERT INTO T_PROC (FID, FNAME) VALUES (1, 'a')");
		// The row now exists, so this second insert is skipped and the count below stays at 1 with
		// FNAME 'a'.
		run("IF NOT EXISTS (SELECT 1 FROM T_PROC WHERE FID = 1) INSERT INTO T_PROC (FID, FNAME) VALUES (1, 'b')");
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM T_PROC")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}

		// The primary key added by the procedure shows in SYSCONSTRAINTS with TYPE 'P'.
		run("EXEC P_ALTERPK 'PK_T_PROC', 'T_PROC', 'FID', '0'");
		assertTrue(exists("SELECT 1 FROM SYS.SYSCONSTRAINTS WHERE CONSTRAINTNAME = 'PK_T_PROC' AND TYPE = 'P'"));

		try (Statement stmt = con.createStatement()) {
			// The index is created with plain JDBC, without translation, so only the drop goes
			// through a procedure.
			stmt.execute("CREATE INDEX IDX_T_PROC ON T_PROC (FNAME)");
		}
		run("EXEC P_DROPIDX 'IDX_T_PROC', 'T_PROC'");
		assertFalse(exists("SELECT 1 FROM SYS.SYSCONGLOMERATES WHERE CONGLOMERATENAME = 'IDX_T_PROC'"));

		// FNAME is renamed to FTITLE, keeping the VARCHAR(20) type passed as the last argument.
		run("EXEC P_MODIFYOBJECTNAME 'T_PROC', 'FNAME', 'FTITLE', 'COLUMN', 'VARCHAR(20)'");
		assertTrue(columnExists("T_PROC", "FTITLE"));
		// renaming a column that is not there does nothing
		run("EXEC P_MODIFYOBJECTNAME 'T_PROC', 'FNONE', 'FOTHER', 'COLUMN', 'VARCHAR(20)'");
		assertFalse(columnExists("T_PROC", "FOTHER"));
	}

	@Test
	void tableConstraintsCreateAndAdd() throws Exception {
		// A table-level PRIMARY KEY inside CREATE TABLE, then a UNIQUE constraint added by ALTER,
		// which shows with TYPE 'U'.
		run("CREATE TABLE T_KEYS (FID INT NOT NULL, FNAME VARCHAR(20), PRIMARY KEY (FID))");
		run("ALTER TABLE T_KEYS ADD CONSTRAINT UQ_T_KEYS UNIQUE (FNAME)");
		assertTrue(exists("SELECT 1 FROM SYS.SYSCONSTRAINTS WHERE CONSTRAINTNAME = 'UQ_T_KEYS' AND TYPE = 'U'"));
	}
}
