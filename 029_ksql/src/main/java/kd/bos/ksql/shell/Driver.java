/*
 * Registers itself with DriverManager when the class loads and turns a jdbc:ksql: URL into a
 * KDConnection. It splits out the driver class, the database type name and the native URL, and
 * maps the name to a dbType number. It then opens the native connection through DriverManager and
 * wraps it, keeping the URLs and credentials in TraceInfo.
 */
package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The JDBC driver of jdbc:ksql:<driver class>:dbtype=<name>:<native url> URLs; the connection it gives translates KSQL for that database type.
 */
public class Driver implements java.sql.Driver {
	static final String PREFIX = "jdbc:ksql:";
	private static final Map<String, Integer> DB_TYPES = new HashMap<>();

	static {
		// Each entry is name=number, split at its first '='; several names share a number, as
		// oracle and oracle10 do.
		String[] names = { "db2=1", "oracle=2", "oracle10=2", "sqlserver=3", "postgresql=5", "mysql=6", "db2as400=9",
				"derby=10", "dm=11", "gs=12", "gs100=13", "gaussdb=14", "kingbase=15", "vastbase=16", "tdsql=17",
				"gbase=18", "tidb=19", "yasdb=20", "oceanbase_oracle=21", "hana=101" };
		for (String n : names) {
			DB_TYPES.put(n.substring(0, n.indexOf('=')), Integer.valueOf(n.substring(n.indexOf('=') + 1)));
		}
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for a foreign URL lets DriverManager try its other drivers.
		if (!acceptsURL(url)) {
			return null;
		}
		String rest = url.substring(PREFIX.length());
		// Example: 'jdbc:ksql:a.B:dbtype=MySQL:jdbc:x' gives driver class 'a.B', type name 'mysql'
		// and native URL 'jdbc:x', hence dbType 6. Only the first colon after the type name ends
		// it, so the native URL keeps its own colons.
		int dbTypeAt = rest.indexOf(":dbtype=");
		if (dbTypeAt < 0) {
			throw new SQLException("no dbtype in " + url);
		}
		String driverClass = rest.substring(0, dbTypeAt);
		rest = rest.substring(dbTypeAt + ":dbtype=".length());
		int colon = rest.indexOf(':');
		// Using the English locale keeps the lowercasing independent of the default locale.
		String dbTypeName = rest.substring(0, colon).toLowerCase(Locale.ENGLISH);
		String nativeUrl = rest.substring(colon + 1);
		Integer dbType = DB_TYPES.get(dbTypeName);
		if (dbType == null) {
			throw new SQLException("unknown dbtype '" + dbTypeName + "' in " + url);
		}
		try {
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			// DriverManager may still find a driver for the native URL
		}
		Properties props = info == null ? new Properties() : info;
		Connection con = DriverManager.getConnection(nativeUrl, props);
		KDConnection.TraceInfo traceInfo = new KDConnection.TraceInfo();
		traceInfo.url = nativeUrl;
		traceInfo.originalUrl = url;
		traceInfo.userName = props.getProperty("user");
		traceInfo.pwd = props.getProperty("password");
		return new KDConnection(con, dbType, traceInfo);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
