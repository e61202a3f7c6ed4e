/*
 * Calls Driver.connect directly and turns its null answer for a non-ksql URL into an SQLException,
 * so callers always get a connection or an exception.
 */
package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a KSQL connection from a jdbc:ksql: URL without going through DriverManager.
 */
public final class KDDriverUtil {
	private KDDriverUtil() {
	}

	public static Connection connect(String url, Properties props) throws SQLException {
		Connection con = new Driver().connect(url, props);
		if (con == null) {
			throw new SQLException("not a ksql url: " + url);
		}
		return con;
	}
}
