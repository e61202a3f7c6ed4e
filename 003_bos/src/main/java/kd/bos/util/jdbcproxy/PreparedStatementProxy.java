/*
 * Wraps a JDBC PreparedStatement so that each call is forwarded to the delegate with its arguments
 * unchanged. It extends StatementProxy and passes the same object up, so plain Statement calls
 * such as close, executeBatch and getConnection run through the inherited methods, while the
 * parameter setters and the argument-free execute calls are forwarded here. Neither class keeps
 * state beyond the delegate, so parameters and batches live only in the wrapped statement.
 */
package kd.bos.util.jdbcproxy;

import java.sql.*;

/**
 * A PreparedStatement that hands every call to the wrapped one. Subclasses override the calls they watch.
 */
public class PreparedStatementProxy extends StatementProxy implements PreparedStatement {

	/**
	 * The same object as StatementProxy's delegate, held again with the PreparedStatement type so
	 * the methods below need no cast; it hides the inherited field, so code in this class reading
	 * delegate gets this one.
	 */
	protected final PreparedStatement delegate;

	public PreparedStatementProxy(PreparedStatement delegate) {
		// Both fields get the same object, so inherited Statement calls and the calls below act on
		// one statement.
		super(delegate);
		this.delegate = delegate;
	}

	@Override
	public void addBatch() throws SQLException {
		// Queues the parameters bound so far in the delegate; executeBatch, inherited from
		// StatementProxy, runs them.
		delegate.addBatch();
	}

	@Override
	public void clearParameters() throws SQLException {
		// Clears the delegate's bound values; nothing is cached here, so no proxy state goes
		// stale.
		delegate.clearParameters();
	}

	@Override
	public boolean execute() throws SQLException {
		// These execute calls take no SQL, since the statement text was fixed when the delegate
		// was prepared.
		return delegate.execute();
	}

	@Override
	public long executeLargeUpdate() throws SQLException {
		return delegate.executeLargeUpdate();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The driver's ResultSet comes back unwrapped, so row reads are not seen by a subclass
		// that only overrides execute calls.
		return delegate.executeQuery();
	}

	@Override
	public int executeUpdate() throws SQLException {
		return delegate.executeUpdate();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// This is the column metadata of the ResultSet, not the database metadata that
		// Connection.getMetaData gives.
		return delegate.getMetaData();
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return delegate.getParameterMetaData();
	}

	@Override
	public void setArray(int arg0, Array arg1) throws SQLException {
		// Parameter indexes are 1-based as in all JDBC setters and are passed on unchecked; a bad
		// index fails in the driver.
		delegate.setArray(arg0, arg1);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		// The stream setters come with int, long and no length; each form goes to the matching
		// delegate overload, so length handling is the driver's.
		delegate.setAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		delegate.setAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void setAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException {
		delegate.setAsciiStream(arg0, arg1);
	}

	@Override
	public void setBigDecimal(int arg0, java.math.BigDecimal arg1) throws SQLException {
		delegate.setBigDecimal(arg0, arg1);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		delegate.setBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		delegate.setBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void setBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException {
		delegate.setBinaryStream(arg0, arg1);
	}

	@Override
	public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
		delegate.setBlob(arg0, arg1, arg2);
	}

	@Override
	public void setBlob(int arg0, java.io.InputStream arg1) throws SQLException {
		delegate.setBlob(arg0, arg1);
	}

	@Override
	public void setBlob(int arg0, Blob arg1) throws SQLException {
		delegate.setBlob(arg0, arg1);
	}

	@Override
	public void setBoolean(int arg0, boolean arg1) throws SQLException {
		delegate.setBoolean(arg0, arg1);
	}

	@Override
	public void setByte(int arg0, byte arg1) throws SQLException {
		delegate.setByte(arg0, arg1);
	}

	@Override
	public void setBytes(int arg0, byte[] arg1) throws SQLException {
		delegate.setBytes(arg0, arg1);
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException {
		delegate.setCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		delegate.setCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
		delegate.setCharacterStream(arg0, arg1);
	}

	@Override
	public void setClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		delegate.setClob(arg0, arg1, arg2);
	}

	@Override
	public void setClob(int arg0, java.io.Reader arg1) throws SQLException {
		delegate.setClob(arg0, arg1);
	}

	@Override
	public void setClob(int arg0, Clob arg1) throws SQLException {
		delegate.setClob(arg0, arg1);
	}

	@Override
	public void setDate(int arg0, Date arg1, java.util.Calendar arg2) throws SQLException {
		delegate.setDate(arg0, arg1, arg2);
	}

	@Override
	public void setDate(int arg0, Date arg1) throws SQLException {
		delegate.setDate(arg0, arg1);
	}

	@Override
	public void setDouble(int arg0, double arg1) throws SQLException {
		delegate.setDouble(arg0, arg1);
	}

	@Override
	public void setFloat(int arg0, float arg1) throws SQLException {
		delegate.setFloat(arg0, arg1);
	}

	@Override
	public void setInt(int arg0, int arg1) throws SQLException {
		delegate.setInt(arg0, arg1);
	}

	@Override
	public void setLong(int arg0, long arg1) throws SQLException {
		delegate.setLong(arg0, arg1);
	}

	@Override
	public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		delegate.setNCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
		delegate.setNCharacterStream(arg0, arg1);
	}

	@Override
	public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
		delegate.setNClob(arg0, arg1, arg2);
	}

	@Override
	public void setNClob(int arg0, java.io.Reader arg1) throws SQLException {
		delegate.setNClob(arg0, arg1);
	}

	@Override
	public void setNClob(int arg0, NClob arg1) throws SQLException {
		delegate.setNClob(arg0, arg1);
	}

	@Override
	public void setNString(int arg0, String arg1) throws SQLException {
		delegate.setNString(arg0, arg1);
	}

	@Override
	public void setNull(int arg0, int arg1, String arg2) throws SQLException {
		delegate.setNull(arg0, arg1, arg2);
	}

	@Override
	public void setNull(int arg0, int arg1) throws SQLException {
		// Takes the java.sql.Types code of the column; the three-argument form adds a type name
		// for user-defined or REF columns.
		delegate.setNull(arg0, arg1);
	}

	@Override
	public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
		delegate.setObject(arg0, arg1, arg2, arg3);
	}

	@Override
	public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
		delegate.setObject(arg0, arg1, arg2);
	}

	/**
	 * The SQLType overloads forward the type object as given; PreparedStatement's defaults for
	 * these throw SQLFeatureNotSupportedException, so a driver without them fails as it would
	 * unwrapped.
	 */
	@Override
	public void setObject(int arg0, Object arg1, SQLType arg2, int arg3) throws SQLException {
		delegate.setObject(arg0, arg1, arg2, arg3);
	}

	@Override
	public void setObject(int arg0, Object arg1, SQLType arg2) throws SQLException {
		delegate.setObject(arg0, arg1, arg2);
	}

	@Override
	public void setObject(int arg0, Object arg1) throws SQLException {
		// Without a type argument the driver chooses the SQL type from the Java class of the
		// value.
		delegate.setObject(arg0, arg1);
	}

	@Override
	public void setRef(int arg0, Ref arg1) throws SQLException {
		delegate.setRef(arg0, arg1);
	}

	@Override
	public void setRowId(int arg0, RowId arg1) throws SQLException {
		delegate.setRowId(arg0, arg1);
	}

	@Override
	public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
		delegate.setSQLXML(arg0, arg1);
	}

	@Override
	public void setShort(int arg0, short arg1) throws SQLException {
		delegate.setShort(arg0, arg1);
	}

	@Override
	public void setString(int arg0, String arg1) throws SQLException {
		delegate.setString(arg0, arg1);
	}

	@Override
	public void setTime(int arg0, Time arg1, java.util.Calendar arg2) throws SQLException {
		delegate.setTime(arg0, arg1, arg2);
	}

	@Override
	public void setTime(int arg0, Time arg1) throws SQLException {
		delegate.setTime(arg0, arg1);
	}

	@Override
	public void setTimestamp(int arg0, Timestamp arg1, java.util.Calendar arg2) throws SQLException {
		delegate.setTimestamp(arg0, arg1, arg2);
	}

	@Override
	public void setTimestamp(int arg0, Timestamp arg1) throws SQLException {
		delegate.setTimestamp(arg0, arg1);
	}

	@Override
	public void setURL(int arg0, java.net.URL arg1) throws SQLException {
		delegate.setURL(arg0, arg1);
	}

	@Override
	public void setUnicodeStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
		// setUnicodeStream is deprecated in the interface but still forwarded, so its callers see
		// the driver's own behavior.
		delegate.setUnicodeStream(arg0, arg1, arg2);
	}
}
