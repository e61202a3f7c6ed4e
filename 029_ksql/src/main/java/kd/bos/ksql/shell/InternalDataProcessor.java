/*
 * Strips the marker when it leads the text, trims the rest and runs it as a query on a new native
 * statement.
 */
package kd.bos.ksql.shell;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.SQLException;

/**
 * Runs a /*ksql_internal*&#47; query: the text after the marker goes to the native connection as written, untranslated.
 */
public final class InternalDataProcessor {
	static final String MARK = "/*ksql_internal*/";

	private InternalDataProcessor() {
	}

	public static ResultSet executeQuery(KDConnection connection, String ksql) throws SQLException {
		String sql = ksql.startsWith(MARK) ? ksql.substring(MARK.length()) : ksql;
		Statement stmt = connection.getNativeConnection().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql.trim());
			// The statement closes together with its result set. On failure it is closed here, and
			// any close error is attached as suppressed.
			stmt.closeOnCompletion();
			return rs;
		} catch (SQLException | RuntimeException e) {
			try {
				stmt.close();
			} catch (SQLException closeError) {
				e.addSuppressed(closeError);
			}
			throw e;
		}
	}
}
