/*
 * Wraps a JDBC Connection so that every call passes unchanged to the delegate handed to the
 * constructor. It keeps no state besides that reference, changes no argument and catches nothing,
 * so behavior, results and exceptions are those of the wrapped connection. A subclass overrides
 * the calls it wants to observe and calls delegate for the rest; unwrap and isWrapperFor are the
 * only methods that answer for the proxy itself before asking the delegate.
 */
package kd.bos.util.jdbcproxy;

import java.sql.*;

/**
 * A Connection that hands every call to the wrapped one. Subclasses override the calls they watch.
 */
public class ConnectionProxy implements Connection {

	/**
	 * The wrapped connection; every method not overridden by a subclass calls it with the same
	 * arguments and returns its result or exception unchanged.
	 */
	protected final Connection delegate;

	public ConnectionProxy(Connection delegate) {
		this.delegate = delegate;
	}

	/**
	 * This wrapper, or what the wrapped Connection unwraps to.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Any type this proxy is an instance of, including Connection itself, yields the proxy;
		// e.g. unwrap(Connection.class) returns this wrapper, not the driver's connection, while a
		// driver-specific class is looked up through the delegate.
		return iface.isInstance(this) ? iface.cast(this) : delegate.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Mirrors unwrap: true when this proxy is an instance of iface, otherwise the delegate
		// decides.
		return iface.isInstance(this) || delegate.isWrapperFor(iface);
	}

	@Override
	public void abort(java.util.concurrent.Executor arg0) throws SQLException {
		// The executor is the one the driver runs the abort on; the proxy passes it through
		// without using it.
		delegate.abort(arg0);
	}

	@Override
	public void beginRequest() throws SQLException {
		// beginRequest and endRequest are forwarded so the driver still sees the request
		// boundaries marked on the proxy.
		delegate.beginRequest();
	}

	@Override
	public void clearWarnings() throws SQLException {
		delegate.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// Closing the proxy closes the wrapped connection; the proxy keeps no closed flag, so
		// isClosed afterwards reports the delegate's answer.
		delegate.close();
	}

	@Override
	public void commit() throws SQLException {
		// Commit, rollback and setAutoCommit go straight to the delegate, so transaction state
		// lives only in the wrapped connection and a subclass that tracks it has to override all
		// three to see every change.
		delegate.commit();
	}

	@Override
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
		return delegate.createArrayOf(arg0, arg1);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return delegate.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return delegate.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return delegate.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return delegate.createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Statements are returned as the delegate creates them; nothing here wraps them in
		// StatementProxy, so a subclass that watches statements overrides the create and prepare
		// methods.
		return delegate.createStatement();
	}

	@Override
	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		return delegate.createStatement(arg0, arg1, arg2);
	}

	@Override
	public Statement createStatement(int arg0, int arg1) throws SQLException {
		return delegate.createStatement(arg0, arg1);
	}

	@Override
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
		return delegate.createStruct(arg0, arg1);
	}

	@Override
	public void endRequest() throws SQLException {
		delegate.endRequest();
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return delegate.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return delegate.getCatalog();
	}

	@Override
	public java.util.Properties getClientInfo() throws SQLException {
		return delegate.getClientInfo();
	}

	@Override
	public String getClientInfo(String arg0) throws SQLException {
		return delegate.getClientInfo(arg0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return delegate.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return delegate.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return delegate.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return delegate.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return delegate.getTransactionIsolation();
	}

	@Override
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
		return delegate.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return delegate.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return delegate.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return delegate.isReadOnly();
	}

	@Override
	public boolean isValid(int arg0) throws SQLException {
		// The timeout is in seconds as Connection defines it; 0 means no limit is applied.
		return delegate.isValid(arg0);
	}

	@Override
	public String nativeSQL(String arg0) throws SQLException {
		return delegate.nativeSQL(arg0);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return delegate.prepareCall(arg0, arg1, arg2, arg3);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		return delegate.prepareCall(arg0, arg1, arg2);
	}

	@Override
	public CallableStatement prepareCall(String arg0) throws SQLException {
		return delegate.prepareCall(arg0);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		return delegate.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		return delegate.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return delegate.prepareStatement(arg0, arg1, arg2, arg3);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
		return delegate.prepareStatement(arg0, arg1, arg2);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		return delegate.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0) throws SQLException {
		// Like the other prepareStatement overloads, this hands back the driver's
		// PreparedStatement, not a PreparedStatementProxy.
		return delegate.prepareStatement(arg0);
	}

	@Override
	public void releaseSavepoint(Savepoint arg0) throws SQLException {
		delegate.releaseSavepoint(arg0);
	}

	@Override
	public void rollback() throws SQLException {
		delegate.rollback();
	}

	@Override
	public void rollback(Savepoint arg0) throws SQLException {
		delegate.rollback(arg0);
	}

	@Override
	public void setAutoCommit(boolean arg0) throws SQLException {
		delegate.setAutoCommit(arg0);
	}

	@Override
	public void setCatalog(String arg0) throws SQLException {
		delegate.setCatalog(arg0);
	}

	@Override
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
		// setClientInfo declares SQLClientInfoException, as Connection does, so a delegate failure
		// passes through with its per-property details.
		delegate.setClientInfo(arg0, arg1);
	}

	@Override
	public void setClientInfo(java.util.Properties arg0) throws SQLClientInfoException {
		delegate.setClientInfo(arg0);
	}

	@Override
	public void setHoldability(int arg0) throws SQLException {
		delegate.setHoldability(arg0);
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws SQLException {
		// The timeout, in milliseconds per the Connection interface, and its executor are passed
		// on untouched; the proxy enforces nothing itself.
		delegate.setNetworkTimeout(arg0, arg1);
	}

	@Override
	public void setReadOnly(boolean arg0) throws SQLException {
		delegate.setReadOnly(arg0);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return delegate.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String arg0) throws SQLException {
		return delegate.setSavepoint(arg0);
	}

	@Override
	public void setSchema(String arg0) throws SQLException {
		delegate.setSchema(arg0);
	}

	@Override
	public void setShardingKey(ShardingKey arg0, ShardingKey arg1) throws SQLException {
		// Connection's default implementations of the sharding-key calls throw
		// SQLFeatureNotSupportedException, so a driver without sharding support fails here just as
		// it would unwrapped.
		delegate.setShardingKey(arg0, arg1);
	}

	@Override
	public void setShardingKey(ShardingKey arg0) throws SQLException {
		delegate.setShardingKey(arg0);
	}

	@Override
	public boolean setShardingKeyIfValid(ShardingKey arg0, int arg1) throws SQLException {
		return delegate.setShardingKeyIfValid(arg0, arg1);
	}

	@Override
	public boolean setShardingKeyIfValid(ShardingKey arg0, ShardingKey arg1, int arg2) throws SQLException {
		return delegate.setShardingKeyIfValid(arg0, arg1, arg2);
	}

	@Override
	public void setTransactionIsolation(int arg0) throws SQLException {
		delegate.setTransactionIsolation(arg0);
	}

	@Override
	public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws SQLException {
		delegate.setTypeMap(arg0);
	}
}
