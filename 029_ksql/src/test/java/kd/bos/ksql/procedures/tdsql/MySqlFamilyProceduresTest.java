/*
 * Exercises the DDL helper classes directly on a Statement of a MySQL-dialect database, and runs
 * KSQL through a jdbc:ksql: URL that wraps the real driver with dbtype=mysql. Results are checked
 * in INFORMATION_SCHEMA for the current schema. Each test reads its connection settings first and
 * is skipped through assumeTrue when no URL is given. Tests drop and recreate their own tables, so
 * leftovers from an interrupted run do not break the next one.
 */
package kd.bos.ksql.procedures.tdsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The TDSQL and TiDB DDL helpers, and KSQL on a jdbc:ksql: connection of type mysql, on a
 * MySQL-dialect database (MariaDB, started by .ci/run), given by KSQL_MYSQL_URL, KSQL_MYSQL_USER and
 * KSQL_MYSQL_PASSWORD (system properties or environment).
 */
class MySqlFamilyProceduresTest {

	/**
	 * A system property wins over an environment variable of the same name; the result is null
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

	private static String column(Statement stmt, String table, String column, String field) throws SQLException {
		// Returns one INFORMATION_SCHEMA.COLUMNS field, or null when the column does not exist;
		// the tests rely on that null to see that a column was dropped.
		try (ResultSet rs = stmt.executeQuery("SELECT " + field + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = '"
				+ table + "' AND COLUMN_NAME = '" + column + "'")) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void ddlHelpersChangeTheSchema() throws SQLException {
		String url = setting("KSQL_MYSQL_URL");
		assumeTrue(url != null, "KSQL_MYSQL_URL is not set");
		try (Connection con = DriverManager.getConnection(url, setting("KSQL_MYSQL_USER"), setting("KSQL_MYSQL_PASSWORD"));
				Statement stmt = con.createStatement()) {
			// Dropping first means that tables left by an interrupted run do not make the CREATE
			// fail.
			stmt.execute("DROP TABLE IF EXISTS T_MYPROC");
			stmt.execute("DROP TABLE IF EXISTS T_MYPROC2");
			stmt.execute("CREATE TABLE T_MYPROC (FID INT NOT NULL, FNAME VARCHAR(20) NULL, FOLD VARCHAR(10) NULL)");
			// This NULL in FNAME is the value that the fill flag below must replace before NOT
			// NULL can apply.
			stmt.execute("INSERT INTO T_MYPROC (FID, FNAME) VALUES (1, NULL)");

			// NOT NULL with the fill flag: existing NULLs get the default (a literal, quotes doubled) first
			AlterColumnProcedure.call(stmt, "t_myproc", "fname", "NVARCHAR(40)", "NOT NULL", "001", "''x''");
			// The helper was given lower-case names and NVARCHAR(40), yet T_MYPROC.FNAME comes
			// back as varchar(40).
			assertEquals("varchar(40)", column(stmt, "T_MYPROC", "FNAME", "COLUMN_TYPE"));
			assertEquals("NO", column(stmt, "T_MYPROC", "FNAME", "IS_NULLABLE"));
			assertTrue(exists(stmt, "SELECT 1 FROM T_MYPROC WHERE FNAME = 'x'"));
			// source type NULL drops the column
			AlterColumnProcedure.call(stmt, "T_MYPROC", "FOLD", "NULL", "NULL", "100", null);
			assertEquals(null, column(stmt, "T_MYPROC", "FOLD", "COLUMN_TYPE"));

			// Making FID the primary key shows as PRI in COLUMN_KEY.
			AlterPKProcedure.call(stmt, "PK_T_MYPROC", "T_MYPROC", "FID", "0");
			assertEquals("PRI", column(stmt, "T_MYPROC", "FID", "COLUMN_KEY"));

			stmt.execute("CREATE INDEX IDX_MYPROC ON T_MYPROC (FNAME)");
			DropIndexProcedure.call(stmt, "IDX_MYPROC", "T_MYPROC");
			assertFalse(exists(stmt, "SELECT 1 FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = SCHEMA() AND INDEX_NAME = 'IDX_MYPROC'"));

			// The column is renamed to FTITLE and takes the VARCHAR(40) type passed with it.
			ModifyObjectNameProcedure.call(stmt, "T_MYPROC", "FNAME", "FTITLE", "COLUMN", "VARCHAR(40)");
			assertEquals("varchar(40)", column(stmt, "T_MYPROC", "FTITLE", "COLUMN_TYPE"));
			// The other package's helper, given type OBJECT, renames the table itself; the type
			// argument is empty for a table.
			kd.bos.ksql.procedures.tidb.ModifyObjectNameProcedure.call(stmt, "T_MYPROC", "T_MYPROC", "T_MYPROC2", "OBJECT", "");
			assertTrue(exists(stmt, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = 'T_MYPROC2'"));

			// From here on the table is only reachable as T_MYPROC2, which confirms the rename
			// took effect.
			kd.bos.ksql.procedures.tidb.AlterColumnProcedure.call(stmt, "T_MYPROC2", "FTITLE", "VARCHAR(60)", "NULL", "000", null);
			assertEquals("varchar(60)", column(stmt, "T_MYPROC2", "FTITLE", "COLUMN_TYPE"));

			// buildAlterCommentSql only returns the statement, so the test runs it itself; for a
			// column that does not exist it throws SQLException instead.
			String comment = kd.bos.ksql.procedures.tidb.CommentProcedure.buildAlterCommentSql(stmt, null, "T_MYPROC2", "FTITLE", "title");
			stmt.execute(comment);
			assertEquals("title", column(stmt, "T_MYPROC2", "FTITLE", "COLUMN_COMMENT"));
			assertThrows(SQLException.class,
					() -> kd.bos.ksql.procedures.tidb.CommentProcedure.buildAlterCommentSql(stmt, null, "T_MYPROC2", "FNONE", "x"));
			stmt.execute("DROP TABLE T_MYPROC2");
			// the comment keeps its quote and the column its auto_increment
			stmt.execute("DROP TABLE IF EXISTS T_MYPROC3");
			stmt.execute("CREATE TABLE T_MYPROC3 (FID INT NOT NULL AUTO_INCREMENT PRIMARY KEY)");
			// The comment is passed with an unescaped quote; the built SQL must escape it and
			// restate AUTO_INCREMENT, which MySQL drops from a column whose definition is
			// rewritten without it.
			stmt.execute(CommentProcedure.buildAlterCommentSql(stmt, null, "T_MYPROC3", "FID", "it's"));
			assertEquals("it's", column(stmt, "T_MYPROC3", "FID", "COLUMN_COMMENT"));
			assertEquals("auto_increment", column(stmt, "T_MYPROC3", "FID", "EXTRA"));
			stmt.execute("DROP TABLE T_MYPROC3");
		}
	}

	@Test
	void ksqlRunsTranslatedOnAMySqlConnection() throws SQLException {
		String url = setting("KSQL_MYSQL_URL");
		assumeTrue(url != null, "KSQL_MYSQL_URL is not set");
		// Every statement on stmt is KSQL, which the jdbc:ksql: wrapper translates for
		// dbtype=mysql and then hands to the MariaDB driver named in the URL.
		try (Connection con = DriverManager.getConnection("jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:" + url,
				setting("KSQL_MYSQL_USER"), setting("KSQL_MYSQL_PASSWORD")); Statement stmt = con.createStatement()) {
			stmt.execute("CREATE TABLE T_KSQL_MY (FID BIGINT NOT NULL, FNAME NVARCHAR(50), FDATE DATETIME, PRIMARY KEY (FID))");
			// The finally block drops the table even when an assertion fails, so the CREATE above
			// works on the next run.
			try {
				stmt.executeUpdate("INSERT INTO T_KSQL_MY (FID, FNAME, FDATE) VALUES (1, 'a', NOW())");
				// A {ts} escape with a time in the future, so that only row 1 satisfies FDATE <=
				// NOW() below.
				stmt.executeUpdate("INSERT INTO T_KSQL_MY (FID, FNAME, FDATE) VALUES (2, NULL, {ts '2037-01-01 00:00:00'})");
				// ORDER BY FID DESC with TOP 1 picks only row 2, whose FNAME is NULL, so ISNULL
				// must return 'x'.
				try (ResultSet rs = stmt.executeQuery("SELECT TOP 1 ISNULL(FNAME, 'x') FROM T_KSQL_MY ORDER BY FID DESC")) {
					assertTrue(rs.next());
					assertEquals("x", rs.getString(1));
					assertFalse(rs.next());
				}
				try (ResultSet rs = stmt.executeQuery("SELECT FID FROM T_KSQL_MY WHERE FDATE <= NOW()")) {
					assertTrue(rs.next());
					assertEquals(1, rs.getInt(1));
					assertFalse(rs.next());
				}
			} finally {
				stmt.execute("DROP TABLE T_KSQL_MY");
			}
		}
	}

	/**
	 * Returns the first column of the first row as a string, and fails with the query text as the
	 * message when there is no row.
	 */
	private static String first(Statement stmt, String ksql) throws SQLException {
		try (ResultSet rs = stmt.executeQuery(ksql)) {
			assertTrue(rs.next(), ksql);
			return rs.getString(1);
		}
	}

	@Test
	void mySqlFormatterReachesLowerCaseTablesAndWritesMySqlFunctions() throws SQLException {
		String url = setting("KSQL_MYSQL_URL");
		assumeTrue(url != null, "KSQL_MYSQL_URL is not set");
		// The raw connection runs MySQL text untranslated, while con runs KSQL; the table is made
		// and dropped on the raw side.
		try (Connection raw = DriverManager.getConnection(url, setting("KSQL_MYSQL_USER"), setting("KSQL_MYSQL_PASSWORD"));
				Statement dialect = raw.createStatement();
				Connection con = DriverManager.getConnection("jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:" + url,
						setting("KSQL_MYSQL_USER"), setting("KSQL_MYSQL_PASSWORD"));
				Statement stmt = con.createStatement()) {
			// a table made in lower case, as 015's PK temp tables are (through /*dialect*/)
			dialect.execute("DROP TABLE IF EXISTS tk_ksql_mylow");
			// The table is made in lower case on the raw connection, so the KSQL below must reach
			// it by those lower-case names.
			dialect.execute("CREATE TABLE tk_ksql_mylow (fid BIGINT NOT NULL, fname VARCHAR(20), fdate DATETIME)");
			try {
				stmt.executeUpdate("INSERT INTO tk_ksql_mylow (fid, fname, fdate) VALUES (1, 'a', {ts '2037-01-31 10:00:00'})");
				// The + operator mixes a number with strings and must concatenate rather than add:
				// YEAR, ' ', 1, ' ', 'a' and '!' join into one string.
				assertEquals("2037 1 a!", first(stmt, "SELECT YEAR(t.fdate) + ' ' + t.fid + ' ' + t.fname + '!' FROM tk_ksql_mylow t"));
				// One day added to the last day of a month must roll over into the first day of
				// the next month, keeping the time.
				assertEquals("2037-02-01 10:00:00", first(stmt, "SELECT DATEADD(DAY, 1, fdate) FROM tk_ksql_mylow"));
				// GETDATE() is the current time, so the future row matches; || is concatenation,
				// so 'a' || 'b' equals 'ab'.
				assertEquals("1", first(stmt, "SELECT tk_ksql_mylow.fid FROM tk_ksql_mylow WHERE fdate > GETDATE() AND FNAME || 'b' = 'ab'"));
				assertEquals("ab", first(stmt, "SELECT 'a' + 'b'"));
				assertEquals("ab", first(stmt, "SELECT LEFT('abc', 2)"));
				// 015's DB.exitsTable
				assertEquals("1", first(stmt, "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'tk_ksql_mylow'"));
			} finally {
				dialect.execute("DROP TABLE tk_ksql_mylow");
			}
		}
	}
}
