/*
 * Adjusts SQL by numeric dbType. decorate strips a lone trailing semicolon, and needNewTransaction
 * routes DDL that runs inside a transaction. appendCommit commits the second connection for
 * exactly the statements that needNewTransaction selects.
 */
package kd.bos.ksql.shell;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Per-database handling of translated SQL around execution.
 */
public final class VTUtil {
	private static final Set<Integer> DDL_COMMITS = new HashSet<>(Arrays.asList(2, 6, 11, 17, 19, 20, 21, 101));

	private VTUtil() {
	}

	/** Oracle-family drivers reject the ';' that ends a single statement, so it is taken off. */
	public static String decorate(String sql, int dbType) {
		// An indexOf equal to the last position means the trailing ';' is the only one. "SELECT
		// 1;" becomes "SELECT 1", while "A;B;" is left as it is.
		if ((dbType == 2 || dbType == 21) && sql.endsWith(";") && sql.indexOf(";") == sql.length() - 1) {
			return sql.substring(0, sql.length() - 1);
		}
		return sql;
	}

	/**
	 * DDL commits the open transaction on these databases, so inside a transaction it runs on the
	 * connection's second connection instead.
	 */
	public static boolean needNewTransaction(KDConnection connection, int dbType, String sql) throws SQLException {
		if (!DDL_COMMITS.contains(dbType) || connection.getAutoCommit()) {
			return false;
		}
		// Locale.ENGLISH makes the upper-casing independent of the default locale. Each keyword
		// must be followed by a space to match.
		String head = sql.trim().toUpperCase(Locale.ENGLISH);
		return head.startsWith("CREATE ") || head.startsWith("ALTER ") || head.startsWith("DROP ")
				|| head.startsWith("TRUNCATE ");
	}

	public static void appendCommit(KDConnection connection, int dbType, String sql) throws SQLException {
		// Calls needNewTransaction with the same arguments, so the commit matches the routing only
		// while the sql and the auto-commit state are unchanged.
		if (needNewTransaction(connection, dbType, sql)) {
			connection.getConnectionByNativeDataSource().commit();
		}
	}
}
