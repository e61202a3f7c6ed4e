/*
 * Wraps a native result set for a KDStatement and forwards every call to it, changing only how
 * column names are reported. When setRealColumns has supplied a list, getMetaData answers
 * getColumnName and getColumnLabel from it. findColumn matches labels against the same list,
 * case-insensitively, before asking the native set. Cursor moves, reads, updates and closing go
 * straight to the native result set.
 */
package kd.bos.ksql.shell;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * The result set of a KDStatement: the native one, with the real column names (saved by the
 * formatter when the database folds the case of names) as the labels of its columns.
 */
public class KDResultSet implements ResultSet {
	/**
	 * The native result set that receives every forwarded call; only close closes it.
	 */
	private final ResultSet rs;
	/**
	 * Returned by getStatement; null for InternalDataResultSet, which has no statement behind it.
	 */
	private final KDStatement statement;
	/**
	 * Real names in column order, with index 0 for column 1; null means the native names stand.
	 */
	private List<String> realColumns;

	public KDResultSet(ResultSet rs, KDStatement statement) {
		// statement may be null, but rs may not, since every forwarded call dereferences it.
		this.rs = rs;
		this.statement = statement;
	}

	/**
	 * The list is stored as given, not copied, so later changes to it show through getMetaData and
	 * findColumn.
	 */
	public void setRealColumns(List<String> realColumns) {
		this.realColumns = realColumns;
	}

	private String realName(int column) {
		// Example: with ['FId', 'FName'], column 2 gives 'FName', while column 0, column 3 or a
		// null list gives null, which leaves the native name in place.
		return realColumns != null && column >= 1 && column <= realColumns.size() ? realColumns.get(column - 1) : null;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		// Without real names the native metadata is returned as is, with no proxy.
		if (realColumns == null) {
			return md;
		}
		// A new proxy is built on each call; it keeps the native metadata object and swaps only
		// the two name methods.
		return (ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ResultSetMetaData.class }, (proxy, method, args) -> {
					String name = method.getName();
					// args[0] is the 1-based column index for both methods; a column beyond the
					// list falls through to the native answer.
					if (("getColumnLabel".equals(name) || "getColumnName".equals(name)) && realName((Integer) args[0]) != null) {
						return realName((Integer) args[0]);
					}
					try {
						return method.invoke(md, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// Unwrapping hands the caller the native SQLException rather than a
						// reflection wrapper.
						throw e.getCause();
					}
				});
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		if (realColumns != null) {
			// Example: with ['FId', 'FName'], findColumn('fname') returns 2; a label absent from
			// the list goes to the native lookup, which throws if it finds nothing.
			for (int i = 0; i < realColumns.size(); i++) {
				if (realColumns.get(i).equalsIgnoreCase(columnLabel)) {
					return i + 1;
				}
			}
		}
		return rs.findColumn(columnLabel);
	}

	@Override
	public Statement getStatement() throws SQLException {
		// Returns the KDStatement given at construction, not the native statement.
		return statement;
	}

	@Override
	public boolean absolute(int p0) throws SQLException {
		// Cursor movement belongs to the native cursor; the real-name list describes columns and
		// does not change with the row.
		return rs.absolute(p0);
	}

	@Override
	public void afterLast() throws SQLException {
		// Scrolling calls such as this one need a scrollable native result set; a forward-only one
		// answers with an SQLException.
		rs.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException {
		// Puts the native cursor before row 1, so the next call to next lands on the first row.
		rs.beforeFirst();
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		// Discards updates on the native current row; this wrapper buffers nothing.
		rs.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException {
		// Clears the native warnings, the same chain that getWarnings reads.
		rs.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// Closes only the native result set; this method does not close the KDStatement.
		rs.close();
	}

	@Override
	public void deleteRow() throws SQLException {
		// Deletes through the native result set, which must be updatable.
		rs.deleteRow();
	}

	@Override
	public boolean first() throws SQLException {
		// Moves to row 1; returns false when there are no rows.
		return rs.first();
	}

	@Override
	public Array getArray(String p0) throws SQLException {
		// Name-based getters pass the label straight to the native result set, so they see native
		// labels; only findColumn and getMetaData consult the real-name list. A caller holding a
		// real name gets its index from findColumn and reads by index.
		return rs.getArray(p0);
	}

	@Override
	public Array getArray(int p0) throws SQLException {
		return rs.getArray(p0);
	}

	@Override
	public InputStream getAsciiStream(String p0) throws SQLException {
		return rs.getAsciiStream(p0);
	}

	@Override
	public InputStream getAsciiStream(int p0) throws SQLException {
		return rs.getAsciiStream(p0);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
		// The deprecated scale form is forwarded as is; the native driver applies the scale.
		return rs.getBigDecimal(p0, p1);
	}

	@Override
	public BigDecimal getBigDecimal(String p0) throws SQLException {
		return rs.getBigDecimal(p0);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
		return rs.getBigDecimal(p0, p1);
	}

	@Override
	public BigDecimal getBigDecimal(int p0) throws SQLException {
		// Returns null for SQL NULL, unlike the primitive getters.
		return rs.getBigDecimal(p0);
	}

	@Override
	public InputStream getBinaryStream(String p0) throws SQLException {
		// A stream obtained here belongs to the native current row; moving the cursor or reading
		// another column may end it.
		return rs.getBinaryStream(p0);
	}

	@Override
	public InputStream getBinaryStream(int p0) throws SQLException {
		return rs.getBinaryStream(p0);
	}

	@Override
	public Blob getBlob(String p0) throws SQLException {
		return rs.getBlob(p0);
	}

	@Override
	public Blob getBlob(int p0) throws SQLException {
		return rs.getBlob(p0);
	}

	@Override
	public boolean getBoolean(String p0) throws SQLException {
		return rs.getBoolean(p0);
	}

	@Override
	public boolean getBoolean(int p0) throws SQLException {
		// The conversion from the column's SQL type to boolean is done by the native driver.
		return rs.getBoolean(p0);
	}

	@Override
	public byte getByte(String p0) throws SQLException {
		return rs.getByte(p0);
	}

	@Override
	public byte getByte(int p0) throws SQLException {
		// Index-based getters number columns from 1, the same numbering realColumns follows.
		return rs.getByte(p0);
	}

	@Override
	public byte[] getBytes(String p0) throws SQLException {
		return rs.getBytes(p0);
	}

	@Override
	public byte[] getBytes(int p0) throws SQLException {
		return rs.getBytes(p0);
	}

	@Override
	public Reader getCharacterStream(String p0) throws SQLException {
		return rs.getCharacterStream(p0);
	}

	@Override
	public Reader getCharacterStream(int p0) throws SQLException {
		return rs.getCharacterStream(p0);
	}

	@Override
	public Clob getClob(String p0) throws SQLException {
		return rs.getClob(p0);
	}

	@Override
	public Clob getClob(int p0) throws SQLException {
		return rs.getClob(p0);
	}

	@Override
	public int getConcurrency() throws SQLException {
		// Reports the native concurrency; the update methods below work only when it is
		// CONCUR_UPDATABLE.
		return rs.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return rs.getCursorName();
	}

	@Override
	public Date getDate(String p0, Calendar p1) throws SQLException {
		// The Calendar supplies the time zone the native driver uses to build the date.
		return rs.getDate(p0, p1);
	}

	@Override
	public Date getDate(String p0) throws SQLException {
		return rs.getDate(p0);
	}

	@Override
	public Date getDate(int p0, Calendar p1) throws SQLException {
		return rs.getDate(p0, p1);
	}

	@Override
	public Date getDate(int p0) throws SQLException {
		return rs.getDate(p0);
	}

	@Override
	public double getDouble(String p0) throws SQLException {
		// SQL NULL reads as 0.0, so wasNull is needed when 0.0 is a valid value.
		return rs.getDouble(p0);
	}

	@Override
	public double getDouble(int p0) throws SQLException {
		return rs.getDouble(p0);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return rs.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		// Fetch size is a hint held by the native result set; this wrapper holds no rows of its
		// own.
		return rs.getFetchSize();
	}

	@Override
	public float getFloat(String p0) throws SQLException {
		return rs.getFloat(p0);
	}

	@Override
	public float getFloat(int p0) throws SQLException {
		return rs.getFloat(p0);
	}

	@Override
	public int getHoldability() throws SQLException {
		// Tells whether the native cursor stays open across commit; the answer does not depend on
		// this wrapper.
		return rs.getHoldability();
	}

	@Override
	public int getInt(String p0) throws SQLException {
		// A SQL NULL reads as 0 here; wasNull tells the two apart.
		return rs.getInt(p0);
	}

	@Override
	public int getInt(int p0) throws SQLException {
		return rs.getInt(p0);
	}

	@Override
	public long getLong(String p0) throws SQLException {
		return rs.getLong(p0);
	}

	@Override
	public long getLong(int p0) throws SQLException {
		return rs.getLong(p0);
	}

	@Override
	public Reader getNCharacterStream(String p0) throws SQLException {
		return rs.getNCharacterStream(p0);
	}

	@Override
	public Reader getNCharacterStream(int p0) throws SQLException {
		return rs.getNCharacterStream(p0);
	}

	@Override
	public NClob getNClob(String p0) throws SQLException {
		return rs.getNClob(p0);
	}

	@Override
	public NClob getNClob(int p0) throws SQLException {
		return rs.getNClob(p0);
	}

	@Override
	public String getNString(String p0) throws SQLException {
		return rs.getNString(p0);
	}

	@Override
	public String getNString(int p0) throws SQLException {
		return rs.getNString(p0);
	}

	@Override
	public <T> T getObject(String p0, Class<T> p1) throws SQLException {
		// Type conversion is left to the native driver.
		return rs.getObject(p0, p1);
	}

	@Override
	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
		// The type map passed here is used instead of the connection's.
		return rs.getObject(p0, p1);
	}

	@Override
	public Object getObject(String p0) throws SQLException {
		return rs.getObject(p0);
	}

	@Override
	public <T> T getObject(int p0, Class<T> p1) throws SQLException {
		return rs.getObject(p0, p1);
	}

	@Override
	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
		return rs.getObject(p0, p1);
	}

	@Override
	public Object getObject(int p0) throws SQLException {
		// The Java type of the value is the native driver's mapping of the column type.
		return rs.getObject(p0);
	}

	@Override
	public Ref getRef(String p0) throws SQLException {
		return rs.getRef(p0);
	}

	@Override
	public Ref getRef(int p0) throws SQLException {
		return rs.getRef(p0);
	}

	@Override
	public int getRow() throws SQLException {
		// Row numbers start at 1; 0 means there is no current row.
		return rs.getRow();
	}

	@Override
	public RowId getRowId(String p0) throws SQLException {
		return rs.getRowId(p0);
	}

	@Override
	public RowId getRowId(int p0) throws SQLException {
		return rs.getRowId(p0);
	}

	@Override
	public SQLXML getSQLXML(String p0) throws SQLException {
		return rs.getSQLXML(p0);
	}

	@Override
	public SQLXML getSQLXML(int p0) throws SQLException {
		return rs.getSQLXML(p0);
	}

	@Override
	public short getShort(String p0) throws SQLException {
		return rs.getShort(p0);
	}

	@Override
	public short getShort(int p0) throws SQLException {
		return rs.getShort(p0);
	}

	@Override
	public String getString(String p0) throws SQLException {
		return rs.getString(p0);
	}

	@Override
	public String getString(int p0) throws SQLException {
		// Column indexes agree with getMetaData's numbering, whether or not real names are set.
		return rs.getString(p0);
	}

	@Override
	public Time getTime(String p0, Calendar p1) throws SQLException {
		return rs.getTime(p0, p1);
	}

	@Override
	public Time getTime(String p0) throws SQLException {
		return rs.getTime(p0);
	}

	@Override
	public Time getTime(int p0, Calendar p1) throws SQLException {
		return rs.getTime(p0, p1);
	}

	@Override
	public Time getTime(int p0) throws SQLException {
		return rs.getTime(p0);
	}

	@Override
	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
		return rs.getTimestamp(p0, p1);
	}

	@Override
	public Timestamp getTimestamp(String p0) throws SQLException {
		return rs.getTimestamp(p0);
	}

	@Override
	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
		return rs.getTimestamp(p0, p1);
	}

	@Override
	public Timestamp getTimestamp(int p0) throws SQLException {
		return rs.getTimestamp(p0);
	}

	@Override
	public int getType() throws SQLException {
		// Reports the native type, so whether first, last, previous and absolute work depends on
		// it.
		return rs.getType();
	}

	@Override
	public URL getURL(String p0) throws SQLException {
		return rs.getURL(p0);
	}

	@Override
	public URL getURL(int p0) throws SQLException {
		return rs.getURL(p0);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(String p0) throws SQLException {
		return rs.getUnicodeStream(p0);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(int p0) throws SQLException {
		return rs.getUnicodeStream(p0);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// Warnings come from the native result set only; the real-name handling adds none.
		return rs.getWarnings();
	}

	@Override
	public void insertRow() throws SQLException {
		// Inserts the row built after moveToInsertRow; both calls reach the same native result
		// set, so their order is kept.
		rs.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		// Returns false for an empty result set, which has no position after a last row.
		return rs.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		// Likewise returns false when there are no rows.
		return rs.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// True once the native result set is closed, whether by close here or by its own
		// statement.
		return rs.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return rs.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		return rs.isLast();
	}

	@Override
	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		// Only the native result set is asked, so KDResultSet itself is not reported as wrapped.
		return rs.isWrapperFor(p0);
	}

	@Override
	public boolean last() throws SQLException {
		// Moves to the final row; returns false when there are no rows.
		return rs.last();
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		// Returns from the insert row to the row that was current before moveToInsertRow.
		rs.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		rs.moveToInsertRow();
	}

	@Override
	public boolean next() throws SQLException {
		// Advances the native cursor and returns false past the last row; the first call moves to
		// row 1.
		return rs.next();
	}

	@Override
	public boolean previous() throws SQLException {
		return rs.previous();
	}

	@Override
	public void refreshRow() throws SQLException {
		// Reloads the current row from the database, dropping updates not yet sent with updateRow.
		rs.refreshRow();
	}

	@Override
	public boolean relative(int p0) throws SQLException {
		// Moves p0 rows from the current one; a negative count moves back.
		return rs.relative(p0);
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		// Detection of deleted, inserted and updated rows depends on what the native driver's
		// DatabaseMetaData reports.
		return rs.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return rs.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return rs.rowUpdated();
	}

	@Override
	public void setFetchDirection(int p0) throws SQLException {
		// A hint only; the native result set decides whether to follow it.
		rs.setFetchDirection(p0);
	}

	@Override
	public void setFetchSize(int p0) throws SQLException {
		// A value of 0 leaves the choice to the native driver.
		rs.setFetchSize(p0);
	}

	@Override
	public <T> T unwrap(Class<T> p0) throws SQLException {
		// unwrap(KDResultSet.class) is answered by the native result set, not by this wrapper.
		return rs.unwrap(p0);
	}

	@Override
	public void updateArray(String p0, Array p1) throws SQLException {
		rs.updateArray(p0, p1);
	}

	@Override
	public void updateArray(int p0, Array p1) throws SQLException {
		rs.updateArray(p0, p1);
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
		// The int and long length forms are forwarded separately, keeping whichever overload the
		// caller chose.
		rs.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
		rs.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
		rs.updateAsciiStream(p0, p1);
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		rs.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		rs.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
		rs.updateAsciiStream(p0, p1);
	}

	@Override
	public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException {
		rs.updateBigDecimal(p0, p1);
	}

	@Override
	public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException {
		rs.updateBigDecimal(p0, p1);
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
		rs.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
		rs.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
		rs.updateBinaryStream(p0, p1);
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		rs.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		rs.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
		rs.updateBinaryStream(p0, p1);
	}

	@Override
	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
		// Update methods change the native current or insert row; the database sees the change
		// only after updateRow or insertRow.
		rs.updateBlob(p0, p1, p2);
	}

	@Override
	public void updateBlob(String p0, InputStream p1) throws SQLException {
		rs.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(String p0, Blob p1) throws SQLException {
		rs.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
		rs.updateBlob(p0, p1, p2);
	}

	@Override
	public void updateBlob(int p0, InputStream p1) throws SQLException {
		rs.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(int p0, Blob p1) throws SQLException {
		rs.updateBlob(p0, p1);
	}

	@Override
	public void updateBoolean(String p0, boolean p1) throws SQLException {
		rs.updateBoolean(p0, p1);
	}

	@Override
	public void updateBoolean(int p0, boolean p1) throws SQLException {
		rs.updateBoolean(p0, p1);
	}

	@Override
	public void updateByte(String p0, byte p1) throws SQLException {
		rs.updateByte(p0, p1);
	}

	@Override
	public void updateByte(int p0, byte p1) throws SQLException {
		rs.updateByte(p0, p1);
	}

	@Override
	public void updateBytes(String p0, byte[] p1) throws SQLException {
		rs.updateBytes(p0, p1);
	}

	@Override
	public void updateBytes(int p0, byte[] p1) throws SQLException {
		rs.updateBytes(p0, p1);
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
		rs.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		rs.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1) throws SQLException {
		rs.updateCharacterStream(p0, p1);
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		rs.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		rs.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1) throws SQLException {
		// With no length, the native driver reads the Reader to its end.
		rs.updateCharacterStream(p0, p1);
	}

	@Override
	public void updateClob(String p0, Reader p1, long p2) throws SQLException {
		rs.updateClob(p0, p1, p2);
	}

	@Override
	public void updateClob(String p0, Reader p1) throws SQLException {
		rs.updateClob(p0, p1);
	}

	@Override
	public void updateClob(String p0, Clob p1) throws SQLException {
		rs.updateClob(p0, p1);
	}

	@Override
	public void updateClob(int p0, Reader p1, long p2) throws SQLException {
		rs.updateClob(p0, p1, p2);
	}

	@Override
	public void updateClob(int p0, Reader p1) throws SQLException {
		rs.updateClob(p0, p1);
	}

	@Override
	public void updateClob(int p0, Clob p1) throws SQLException {
		rs.updateClob(p0, p1);
	}

	@Override
	public void updateDate(String p0, Date p1) throws SQLException {
		rs.updateDate(p0, p1);
	}

	@Override
	public void updateDate(int p0, Date p1) throws SQLException {
		rs.updateDate(p0, p1);
	}

	@Override
	public void updateDouble(String p0, double p1) throws SQLException {
		rs.updateDouble(p0, p1);
	}

	@Override
	public void updateDouble(int p0, double p1) throws SQLException {
		rs.updateDouble(p0, p1);
	}

	@Override
	public void updateFloat(String p0, float p1) throws SQLException {
		rs.updateFloat(p0, p1);
	}

	@Override
	public void updateFloat(int p0, float p1) throws SQLException {
		rs.updateFloat(p0, p1);
	}

	@Override
	public void updateInt(String p0, int p1) throws SQLException {
		rs.updateInt(p0, p1);
	}

	@Override
	public void updateInt(int p0, int p1) throws SQLException {
		rs.updateInt(p0, p1);
	}

	@Override
	public void updateLong(String p0, long p1) throws SQLException {
		rs.updateLong(p0, p1);
	}

	@Override
	public void updateLong(int p0, long p1) throws SQLException {
		rs.updateLong(p0, p1);
	}

	@Override
	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		rs.updateNCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
		rs.updateNCharacterStream(p0, p1);
	}

	@Override
	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		rs.updateNCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
		rs.updateNCharacterStream(p0, p1);
	}

	@Override
	public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
		rs.updateNClob(p0, p1, p2);
	}

	@Override
	public void updateNClob(String p0, Reader p1) throws SQLException {
		rs.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(String p0, NClob p1) throws SQLException {
		rs.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
		rs.updateNClob(p0, p1, p2);
	}

	@Override
	public void updateNClob(int p0, Reader p1) throws SQLException {
		rs.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(int p0, NClob p1) throws SQLException {
		rs.updateNClob(p0, p1);
	}

	@Override
	public void updateNString(String p0, String p1) throws SQLException {
		rs.updateNString(p0, p1);
	}

	@Override
	public void updateNString(int p0, String p1) throws SQLException {
		rs.updateNString(p0, p1);
	}

	@Override
	public void updateNull(String p0) throws SQLException {
		// Sets the column, found by its native label, to SQL NULL on the current row.
		rs.updateNull(p0);
	}

	@Override
	public void updateNull(int p0) throws SQLException {
		rs.updateNull(p0);
	}

	@Override
	public void updateObject(String p0, Object p1, int p2) throws SQLException {
		// p2 is the scale or length the native driver uses for decimal or stream values.
		rs.updateObject(p0, p1, p2);
	}

	@Override
	public void updateObject(String p0, Object p1) throws SQLException {
		rs.updateObject(p0, p1);
	}

	@Override
	public void updateObject(int p0, Object p1, int p2) throws SQLException {
		rs.updateObject(p0, p1, p2);
	}

	@Override
	public void updateObject(int p0, Object p1) throws SQLException {
		// The SQL type follows the Java type of p1 under the native driver's mapping.
		rs.updateObject(p0, p1);
	}

	@Override
	public void updateRef(String p0, Ref p1) throws SQLException {
		rs.updateRef(p0, p1);
	}

	@Override
	public void updateRef(int p0, Ref p1) throws SQLException {
		rs.updateRef(p0, p1);
	}

	@Override
	public void updateRow() throws SQLException {
		// Writes the current row's pending updates to the database through the native result set;
		// it fails when the cursor is on the insert row.
		rs.updateRow();
	}

	@Override
	public void updateRowId(String p0, RowId p1) throws SQLException {
		rs.updateRowId(p0, p1);
	}

	@Override
	public void updateRowId(int p0, RowId p1) throws SQLException {
		rs.updateRowId(p0, p1);
	}

	@Override
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
		rs.updateSQLXML(p0, p1);
	}

	@Override
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
		rs.updateSQLXML(p0, p1);
	}

	@Override
	public void updateShort(String p0, short p1) throws SQLException {
		rs.updateShort(p0, p1);
	}

	@Override
	public void updateShort(int p0, short p1) throws SQLException {
		rs.updateShort(p0, p1);
	}

	@Override
	public void updateString(String p0, String p1) throws SQLException {
		rs.updateString(p0, p1);
	}

	@Override
	public void updateString(int p0, String p1) throws SQLException {
		rs.updateString(p0, p1);
	}

	@Override
	public void updateTime(String p0, Time p1) throws SQLException {
		rs.updateTime(p0, p1);
	}

	@Override
	public void updateTime(int p0, Time p1) throws SQLException {
		rs.updateTime(p0, p1);
	}

	@Override
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
		rs.updateTimestamp(p0, p1);
	}

	@Override
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
		rs.updateTimestamp(p0, p1);
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Refers to the last getter call; since every getter here forwards to the same native
		// result set, the answer matches that call.
		return rs.wasNull();
	}
}
