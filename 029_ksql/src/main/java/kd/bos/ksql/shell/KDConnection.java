/*
 * Wraps a native connection together with the dbType read from the URL. createStatement gives a
 * KDStatement over a native statement, while prepareStatement and prepareCall pass their text to
 * the native connection unchanged and only reroute getConnection to this object. Every other call
 * is forwarded. The constructor registers a temp-table connection factory under the route key and,
 * when logging is on, adds a monitor map entry that close removes. A second connection with
 * auto-commit off is opened on demand and shared by statements that count themselves in and out.
 */
package kd.bos.ksql.shell;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.bos.ksql.shell.trace.ConnectionInfo;
import kd.bos.ksql.shell.trace.ConnectionLogger;
import kd.bos.ksql.shell.trace.KSqlMonitor;
import kd.bos.ksql.temptable.KsqlTempTableFactory;

/**
 * A JDBC connection that takes KSQL: its statements translate each text for the database type
 * (dbType) before it runs on the native connection. Made by Driver from a jdbc:ksql: URL.
 */
public class KDConnection implements Connection {

	/** Where the connection goes and whether its statements translate. */
	public static class TraceInfo {
		public boolean translate = true;
		/** The native URL. */
		public String url;
		/** The jdbc:ksql: URL the connection was opened with. */
		public String originalUrl;
		/**
		 * Credentials of the native connection, reused whenever another connection to the same
		 * database is opened.
		 */
		public String userName;
		public String pwd;

		/** Names the database of this connection for route-bound work (temp tables of large XIN lists). */
		public String getRouteKey() {
			// Example: url 'jdbc:x' and user 'sa' give 'jdbc:x|sa'; a null user gives
			// 'jdbc:x|null'.
			return url + "|" + userName;
		}
	}

	public final TraceInfo traceInfo;
	public final ConnectionLogger logger = new ConnectionLogger();

	private final Connection con;
	private final int dbType;
	/**
	 * Read once from the system property ksql.pg.useRealColumnName during construction; later
	 * changes to the property do not reach this connection.
	 */
	private final boolean pgUseRealColumnName;
	/**
	 * Opened lazily and guarded by this object's monitor together with nativeStatementRef.
	 */
	private Connection nativeDataSourceConnection;
	/**
	 * Count of statements holding the second connection; closeConnectionByNativeDataSource closes
	 * it only when the count is zero or below.
	 */
	private int nativeStatementRef;

	public KDConnection(Connection con, int dbType, TraceInfo traceInfo) {
		this.con = con;
		this.dbType = dbType;
		this.traceInfo = traceInfo;
		this.pgUseRealColumnName = Boolean.getBoolean("ksql.pg.useRealColumnName");
		// The factory opens a fresh connection with the stored URL and credentials each time it is
		// called; it is registered only when a native URL is known.
		if (traceInfo != null && traceInfo.url != null) {
			KsqlTempTableFactory.get().register(traceInfo.getRouteKey(),
					() -> DriverManager.getConnection(traceInfo.url, traceInfo.userName, traceInfo.pwd));
		}
		// Entries are added only while ConnectionLogger is valid; close removes this connection
		// whether or not it was added.
		if (ConnectionLogger.isValid()) {
			KSqlMonitor.getActivateConnectionMap().put(this, new ConnectionInfo());
		}
	}

	public TraceInfo traceInfo() {
		return traceInfo;
	}

	/**
	 * Package-private so classes in this package, such as InternalDataProcessor, can reach the
	 * untranslated connection.
	 */
	Connection getNativeConnection() {
		return con;
	}

	public int getDbType() {
		return dbType;
	}

	public boolean isPgUseRealColumnName() {
		return pgUseRealColumnName;
	}

	/** A second connection to the same database, for statements that must commit on their own. */
	public synchronized Connection getConnectionByNativeDataSource() throws SQLException {
		// A closed connection is replaced, so callers get one that was open at this check.
		// Auto-commit is off, so work on it must be committed on it; commit and rollback of this
		// KDConnection never touch it.
		if (nativeDataSourceConnection == null || nativeDataSourceConnection.isClosed()) {
			nativeDataSourceConnection = DriverManager.getConnection(traceInfo.url, traceInfo.userName, traceInfo.pwd);
			nativeDataSourceConnection.setAutoCommit(false);
		}
		return nativeDataSourceConnection;
	}

	/**
	 * Pairs with decNativeStatementRef; an increment without a matching decrement keeps the second
	 * connection from closing.
	 */
	public synchronized void incNativeStatementRef() {
		nativeStatementRef++;
	}

	public synchronized void decNativeStatementRef() {
		nativeStatementRef--;
	}

	/** Closes the second connection once no statement uses it. */
	public synchronized void closeConnectionByNativeDataSource() {
		if (nativeStatementRef <= 0 && nativeDataSourceConnection != null) {
			try {
				// A failing close is ignored and the field is cleared either way, so the next
				// getConnectionByNativeDataSource opens a new connection.
				nativeDataSourceConnection.close();
			} catch (SQLException e) {
				// already gone
			}
			nativeDataSourceConnection = null;
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Only statements made through the createStatement methods go through KDStatement.
		return new KDStatement(con.createStatement(), this);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return con.getMetaData();
	}

	@Override
	public void close() throws SQLException {
		// The monitor entry is removed before the native close, so a failing close still leaves no
		// entry behind.
		KSqlMonitor.getActivateConnectionMap().remove(this);
		con.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return con.isClosed();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns this object for KDConnection or any interface it implements, such as Connection;
		// any other type is asked of the native connection.
		return iface.isInstance(this) ? iface.cast(this) : con.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || con.isWrapperFor(iface);
	}

	/** The native statement, answering getConnection() with this connection (JDBC's contract). */
	private <T extends Statement> T own(T stmt, Class<T> type) {
		// The proxy implements only the given statement interface, so casting it to a native
		// driver class fails. getConnection with no arguments answers this KDConnection, and every
		// other method runs on the native statement. An InvocationTargetException is unwrapped so
		// the caller sees the original SQLException or runtime error.
		return type.cast(Proxy.newProxyInstance(KDConnection.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (m.getName().equals("getConnection") && m.getParameterCount() == 0) {
				return this;
			}
			try {
				return m.invoke(stmt, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	@Override
	public void abort(Executor p0) throws SQLException {
		con.abort(p0);
	}

	@Override
	public void clearWarnings() throws SQLException {
		con.clearWarnings();
	}

	@Override
	public void commit() throws SQLException {
		// Commits only the native connection; the second connection from
		// getConnectionByNativeDataSource is committed separately.
		con.commit();
	}

	@Override
	public Array createArrayOf(String p0, Object[] p1) throws SQLException {
		return con.createArrayOf(p0, p1);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return con.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return con.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return con.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return con.createSQLXML();
	}

	@Override
	public Statement createStatement(int p0, int p1, int p2) throws SQLException {
		// The three ints are result set type, concurrency and holdability, passed to the native
		// connection unchanged.
		return new KDStatement(con.createStatement(p0, p1, p2), this);
	}

	@Override
	public Statement createStatement(int p0, int p1) throws SQLException {
		return new KDStatement(con.createStatement(p0, p1), this);
	}

	@Override
	public Struct createStruct(String p0, Object[] p1) throws SQLException {
		return con.createStruct(p0, p1);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return con.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return con.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return con.getClientInfo();
	}

	@Override
	public String getClientInfo(String p0) throws SQLException {
		return con.getClientInfo(p0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return con.getHoldability();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return con.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		// Asks the native connection; KSQLSchemaContext is not consulted here.
		return con.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return con.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return con.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return con.getWarnings();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return con.isReadOnly();
	}

	@Override
	public boolean isValid(int p0) throws SQLException {
		return con.isValid(p0);
	}

	@Override
	public String nativeSQL(String p0) throws SQLException {
		return con.nativeSQL(p0);
	}

	@Override
	public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
		return own(con.prepareCall(p0, p1, p2, p3), CallableStatement.class);
	}

	@Override
	public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
		return own(con.prepareCall(p0, p1, p2), CallableStatement.class);
	}

	@Override
	public CallableStatement prepareCall(String p0) throws SQLException {
		return own(con.prepareCall(p0), CallableStatement.class);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
		return own(con.prepareStatement(p0, p1), PreparedStatement.class);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
		return own(con.prepareStatement(p0, p1), PreparedStatement.class);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
		return own(con.prepareStatement(p0, p1, p2, p3), PreparedStatement.class);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
		return own(con.prepareStatement(p0, p1, p2), PreparedStatement.class);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
		return own(con.prepareStatement(p0, p1), PreparedStatement.class);
	}

	@Override
	public PreparedStatement prepareStatement(String p0) throws SQLException {
		// The native driver prepares the text as given; this class does no KSQL translation for
		// prepared statements.
		return own(con.prepareStatement(p0), PreparedStatement.class);
	}

	@Override
	public void releaseSavepoint(Savepoint p0) throws SQLException {
		con.releaseSavepoint(p0);
	}

	@Override
	public void rollback() throws SQLException {
		con.rollback();
	}

	@Override
	public void rollback(Savepoint p0) throws SQLException {
		con.rollback(p0);
	}

	@Override
	public void setAutoCommit(boolean p0) throws SQLException {
		// Changes only the native connection; the second connection keeps auto-commit off.
		con.setAutoCommit(p0);
	}

	@Override
	public void setCatalog(String p0) throws SQLException {
		con.setCatalog(p0);
	}

	@Override
	public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
		con.setClientInfo(p0, p1);
	}

	@Override
	public void setClientInfo(Properties p0) throws SQLClientInfoException {
		con.setClientInfo(p0);
	}

	@Override
	public void setHoldability(int p0) throws SQLException {
		con.setHoldability(p0);
	}

	@Override
	public void setNetworkTimeout(Executor p0, int p1) throws SQLException {
		con.setNetworkTimeout(p0, p1);
	}

	@Override
	public void setReadOnly(boolean p0) throws SQLException {
		con.setReadOnly(p0);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return con.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String p0) throws SQLException {
		return con.setSavepoint(p0);
	}

	@Override
	public void setSchema(String p0) throws SQLException {
		con.setSchema(p0);
	}

	@Override
	public void setTransactionIsolation(int p0) throws SQLException {
		con.setTransactionIsolation(p0);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> p0) throws SQLException {
		con.setTypeMap(p0);
	}
}
