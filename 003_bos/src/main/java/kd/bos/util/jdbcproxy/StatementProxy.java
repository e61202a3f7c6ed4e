/*
 * Wraps a JDBC Statement and forwards each call to the delegate given to the constructor, changing
 * no argument, result or exception. It is the base of PreparedStatementProxy, which passes its own
 * delegate up so the calls declared here serve both. Only unwrap and isWrapperFor look at the
 * proxy itself first.
 */
package kd.bos.util.jdbcproxy;

import java.sql.*;

/**
 * A Statement that hands every call to the wrapped one. Subclasses override the calls they watch.
 */
public class StatementProxy implements Statement {

	/**
	 * Protected so subclasses can call the wrapped statement directly; PreparedStatementProxy
	 * declares a field of the same name that hides this one in its own code.
	 */
	protected final Statement delegate;

	public StatementProxy(Statement delegate) {
		this.delegate = delegate;
	}

	/**
	 * This wrapper, or what the wrapped Statement unwraps to.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// For example, unwrap(Statement.class) returns this proxy, and on a PreparedStatementProxy
		// unwrap(PreparedStatement.class) does too; only types the proxy is not an instance of
		// reach the delegate.
		return iface.isInstance(this) ? iface.cast(this) : delegate.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || delegate.isWrapperFor(iface);
	}

	@Override
	public void addBatch(String arg0) throws SQLException {
		delegate.addBatch(arg0);
	}

	@Override
	public void cancel() throws SQLException {
		delegate.cancel();
	}

	@Override
	public void clearBatch() throws SQLException {
		delegate.clearBatch();
	}

	@Override
	public void clearWarnings() throws SQLException {
		delegate.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// Closing the proxy closes the delegate and with it any ResultSet it opened; the proxy
		// keeps no closed flag, so isClosed asks the delegate.
		delegate.close();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		delegate.closeOnCompletion();
	}

	@Override
	public String enquoteIdentifier(String arg0, boolean arg1) throws SQLException {
		// The enquote calls and isSimpleIdentifier are forwarded rather than left to the interface
		// defaults, so a driver's own quoting rules apply.
		return delegate.enquoteIdentifier(arg0, arg1);
	}

	@Override
	public String enquoteLiteral(String arg0) throws SQLException {
		return delegate.enquoteLiteral(arg0);
	}

	@Override
	public String enquoteNCharLiteral(String arg0) throws SQLException {
		return delegate.enquoteNCharLiteral(arg0);
	}

	@Override
	public boolean execute(String arg0, int[] arg1) throws SQLException {
		// Every execute, executeUpdate and executeLargeUpdate overload passes its SQL and
		// generated-key options as given; the proxy neither parses nor logs the text.
		return delegate.execute(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0, String[] arg1) throws SQLException {
		return delegate.execute(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0, int arg1) throws SQLException {
		return delegate.execute(arg0, arg1);
	}

	@Override
	public boolean execute(String arg0) throws SQLException {
		return delegate.execute(arg0);
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// The update counts come back as the driver's array, one entry per batched command in the
		// order added.
		return delegate.executeBatch();
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
		return delegate.executeLargeBatch();
	}

	@Override
	public long executeLargeUpdate(String arg0, int[] arg1) throws SQLException {
		return delegate.executeLargeUpdate(arg0, arg1);
	}

	@Override
	public long executeLargeUpdate(String arg0, String[] arg1) throws SQLException {
		return delegate.executeLargeUpdate(arg0, arg1);
	}

	@Override
	public long executeLargeUpdate(String arg0, int arg1) throws SQLException {
		return delegate.executeLargeUpdate(arg0, arg1);
	}

	@Override
	public long executeLargeUpdate(String arg0) throws SQLException {
		return delegate.executeLargeUpdate(arg0);
	}

	@Override
	public ResultSet executeQuery(String arg0) throws SQLException {
		return delegate.executeQuery(arg0);
	}

	@Override
	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		return delegate.executeUpdate(arg0, arg1);
	}

	@Override
	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		return delegate.executeUpdate(arg0, arg1);
	}

	@Override
	public int executeUpdate(String arg0, int arg1) throws SQLException {
		return delegate.executeUpdate(arg0, arg1);
	}

	@Override
	public int executeUpdate(String arg0) throws SQLException {
		return delegate.executeUpdate(arg0);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the delegate's own connection, so a caller that goes back through getConnection
		// no longer passes through any proxy.
		return delegate.getConnection();
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return delegate.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return delegate.getFetchSize();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		// The driver's ResultSet; keys are there only when an execute overload asked for them.
		return delegate.getGeneratedKeys();
	}

	@Override
	public long getLargeMaxRows() throws SQLException {
		return delegate.getLargeMaxRows();
	}

	@Override
	public long getLargeUpdateCount() throws SQLException {
		return delegate.getLargeUpdateCount();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return delegate.getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException {
		return delegate.getMaxRows();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return delegate.getMoreResults();
	}

	@Override
	public boolean getMoreResults(int arg0) throws SQLException {
		// The argument is one of Statement's CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or
		// CLOSE_ALL_RESULTS, passed on unchecked.
		return delegate.getMoreResults(arg0);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return delegate.getQueryTimeout();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return delegate.getResultSet();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return delegate.getResultSetConcurrency();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return delegate.getResultSetHoldability();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return delegate.getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		// As in JDBC, -1 means the current result is a ResultSet or there are no more results; the
		// value is the driver's.
		return delegate.getUpdateCount();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return delegate.getWarnings();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return delegate.isCloseOnCompletion();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return delegate.isClosed();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return delegate.isPoolable();
	}

	@Override
	public boolean isSimpleIdentifier(String arg0) throws SQLException {
		return delegate.isSimpleIdentifier(arg0);
	}

	@Override
	public void setCursorName(String arg0) throws SQLException {
		delegate.setCursorName(arg0);
	}

	@Override
	public void setEscapeProcessing(boolean arg0) throws SQLException {
		delegate.setEscapeProcessing(arg0);
	}

	@Override
	public void setFetchDirection(int arg0) throws SQLException {
		delegate.setFetchDirection(arg0);
	}

	@Override
	public void setFetchSize(int arg0) throws SQLException {
		// A hint only; 0 leaves the fetch size to the driver.
		delegate.setFetchSize(arg0);
	}

	@Override
	public void setLargeMaxRows(long arg0) throws SQLException {
		delegate.setLargeMaxRows(arg0);
	}

	@Override
	public void setMaxFieldSize(int arg0) throws SQLException {
		delegate.setMaxFieldSize(arg0);
	}

	@Override
	public void setMaxRows(int arg0) throws SQLException {
		delegate.setMaxRows(arg0);
	}

	@Override
	public void setPoolable(boolean arg0) throws SQLException {
		delegate.setPoolable(arg0);
	}

	@Override
	public void setQueryTimeout(int arg0) throws SQLException {
		// Seconds as Statement defines them, 0 for no limit; enforcement is the driver's since the
		// proxy only forwards.
		delegate.setQueryTimeout(arg0);
	}
}
