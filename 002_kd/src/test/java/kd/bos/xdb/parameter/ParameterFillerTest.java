/*
 * Binds parameters directly through JDBC on PostgreSQL and MySQL connections from settings,
 * bypassing the engine, and reads a count back with count. The array test is skipped if a URL is
 * missing; its MySQL half runs only after the PostgreSQL half has passed. The time test turns
 * xdb.param.ksqlTimePattern on, binds and checks, and resets the setting in finally. It then binds
 * again to show that, with the setting off, the string is rejected.
 */
package kd.bos.xdb.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.datasource.DBType;

/**
 * Parameters bound the way SqlParameter (ParameterFillerFactory) and the executor
 * (ParameterSetter) bind them: a whole array to one placeholder in each database's form, and KSQL
 * time strings as timestamps once the setting is on. Arrays spread over IN lists are bound by the
 * executor's IN-list queries in XDBExecutorTest.
 */
class ParameterFillerTest {

	private static Connection pg() throws SQLException {
		String url = XDBTestSupport.setting("KSQL_PG_URL");
		// Skips the calling test when no PostgreSQL URL is configured.
		assumeTrue(url != null, "KSQL_PG_URL is not set");
		return DriverManager.getConnection(url, XDBTestSupport.setting("KSQL_PG_USER"), XDBTestSupport.setting("KSQL_PG_PASSWORD"));
	}

	private static long count(PreparedStatement ps) throws SQLException {
		try (ResultSet rs = ps.executeQuery()) {
			// Every query here is a single-row aggregate, so next is not checked.
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void arrayBindsToOnePlaceholderOnPostgreSQLAndMySQL() throws SQLException {
		try (Connection con = pg();
				PreparedStatement ps = con.prepareStatement("select count(*) from generate_series(1, 5) g where g = any(?)")) {
			// Of 1 to 5 only 1 and 3 are in the array; 9 is not, so the count is 2.
			ParameterFillerFactory.get(DBType.postgresql).set(ps, new long[] { 1, 3, 9 }, 1, Types.OTHER);
			assertEquals(2, count(ps));
		}
		String url = XDBTestSupport.setting("KSQL_MYSQL_URL");
		assumeTrue(url != null, "KSQL_MYSQL_URL is not set");
		try (Connection con = DriverManager.getConnection(url, XDBTestSupport.setting("KSQL_MYSQL_USER"),
				XDBTestSupport.setting("KSQL_MYSQL_PASSWORD"));
				PreparedStatement ps = con.prepareStatement(
						"select count(*) from (select 1 v union select 3 union select 5) t where find_in_set(v, ?) > 0")) {
			// find_in_set matches only if the list arrives as one comma-separated string. Of 1, 3
			// and 5, only 1 and 3 are in it, giving 2.
			ParameterFillerFactory.get(DBType.mysql).set(ps, Arrays.asList(1, 3, 9), 1, Types.OTHER);
			assertEquals(2, count(ps));
		}
	}

	@Test
	void ksqlTimeStringsBindAsTimestampsWhenSet() throws SQLException {
		try (Connection con = pg(); PreparedStatement ps = con.prepareStatement("select extract(hour from cast(? as timestamp))")) {
			ConfigurationUtil.fireChange("xdb.param.ksqlTimePattern", true);
			try {
				ParameterSetter.fill(false, ps, "{ts'2024-01-02 03:04:05'}");
				// Once the string is bound as a timestamp, the hour extracted from it is 3.
				assertEquals(3, count(ps));
			} finally {
				// Reset in finally so a failed assertion does not leave the setting on for other
				// tests.
				ConfigurationUtil.fireChange("xdb.param.ksqlTimePattern", null);
			}
			ParameterSetter.fill(false, ps, "{ts'2024-01-02 03:04:05'}");
			// With the setting cleared, the KSQL form is bound as it stands and the database
			// rejects it on execution.
			assertThrows(SQLException.class, () -> count(ps));
		}
	}
}
