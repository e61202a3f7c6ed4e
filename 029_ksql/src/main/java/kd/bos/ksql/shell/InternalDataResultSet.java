package kd.bos.ksql.shell;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A result set held in memory, with the given column names and java.sql.Types and no rows yet:
 * KDStatement answers a throttled test query with one.
 */
public class InternalDataResultSet implements ResultSet {
	private final CachedRowSet rowSet;

	public InternalDataResultSet(String[] columnNames, int[] columnTypes) throws SQLException {
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(columnNames.length);
		for (int i = 0; i < columnNames.length; i++) {
			md.setColumnName(i + 1, columnNames[i]);
			md.setColumnLabel(i + 1, columnNames[i]);
			md.setColumnType(i + 1, columnTypes[i]);
		}
		rowSet = RowSetProvider.newFactory().createCachedRowSet();
		rowSet.setMetaData(md);
	}

	@Override
	public boolean absolute(int p0) throws SQLException {
		return rowSet.absolute(p0);
	}

	@Override
	public void afterLast() throws SQLException {
		rowSet.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException {
		rowSet.beforeFirst();
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		rowSet.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException {
		rowSet.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		rowSet.close();
	}

	@Override
	public void deleteRow() throws SQLException {
		rowSet.deleteRow();
	}

	@Override
	public int findColumn(String p0) throws SQLException {
		return rowSet.findColumn(p0);
	}

	@Override
	public boolean first() throws SQLException {
		return rowSet.first();
	}

	@Override
	public Array getArray(String p0) throws SQLException {
		return rowSet.getArray(p0);
	}

	@Override
	public Array getArray(int p0) throws SQLException {
		return rowSet.getArray(p0);
	}

	@Override
	public InputStream getAsciiStream(String p0) throws SQLException {
		return rowSet.getAsciiStream(p0);
	}

	@Override
	public InputStream getAsciiStream(int p0) throws SQLException {
		return rowSet.getAsciiStream(p0);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
		return rowSet.getBigDecimal(p0, p1);
	}

	@Override
	public BigDecimal getBigDecimal(String p0) throws SQLException {
		return rowSet.getBigDecimal(p0);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
		return rowSet.getBigDecimal(p0, p1);
	}

	@Override
	public BigDecimal getBigDecimal(int p0) throws SQLException {
		return rowSet.getBigDecimal(p0);
	}

	@Override
	public InputStream getBinaryStream(String p0) throws SQLException {
		return rowSet.getBinaryStream(p0);
	}

	@Override
	public InputStream getBinaryStream(int p0) throws SQLException {
		return rowSet.getBinaryStream(p0);
	}

	@Override
	public Blob getBlob(String p0) throws SQLException {
		return rowSet.getBlob(p0);
	}

	@Override
	public Blob getBlob(int p0) throws SQLException {
		return rowSet.getBlob(p0);
	}

	@Override
	public boolean getBoolean(String p0) throws SQLException {
		return rowSet.getBoolean(p0);
	}

	@Override
	public boolean getBoolean(int p0) throws SQLException {
		return rowSet.getBoolean(p0);
	}

	@Override
	public byte getByte(String p0) throws SQLException {
		return rowSet.getByte(p0);
	}

	@Override
	public byte getByte(int p0) throws SQLException {
		return rowSet.getByte(p0);
	}

	@Override
	public byte[] getBytes(String p0) throws SQLException {
		return rowSet.getBytes(p0);
	}

	@Override
	public byte[] getBytes(int p0) throws SQLException {
		return rowSet.getBytes(p0);
	}

	@Override
	public Reader getCharacterStream(String p0) throws SQLException {
		return rowSet.getCharacterStream(p0);
	}

	@Override
	public Reader getCharacterStream(int p0) throws SQLException {
		return rowSet.getCharacterStream(p0);
	}

	@Override
	public Clob getClob(String p0) throws SQLException {
		return rowSet.getClob(p0);
	}

	@Override
	public Clob getClob(int p0) throws SQLException {
		return rowSet.getClob(p0);
	}

	@Override
	public int getConcurrency() throws SQLException {
		return rowSet.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return rowSet.getCursorName();
	}

	@Override
	public Date getDate(String p0, Calendar p1) throws SQLException {
		return rowSet.getDate(p0, p1);
	}

	@Override
	public Date getDate(String p0) throws SQLException {
		return rowSet.getDate(p0);
	}

	@Override
	public Date getDate(int p0, Calendar p1) throws SQLException {
		return rowSet.getDate(p0, p1);
	}

	@Override
	public Date getDate(int p0) throws SQLException {
		return rowSet.getDate(p0);
	}

	@Override
	public double getDouble(String p0) throws SQLException {
		return rowSet.getDouble(p0);
	}

	@Override
	public double getDouble(int p0) throws SQLException {
		return rowSet.getDouble(p0);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return rowSet.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return rowSet.getFetchSize();
	}

	@Override
	public float getFloat(String p0) throws SQLException {
		return rowSet.getFloat(p0);
	}

	@Override
	public float getFloat(int p0) throws SQLException {
		return rowSet.getFloat(p0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return rowSet.getHoldability();
	}

	@Override
	public int getInt(String p0) throws SQLException {
		return rowSet.getInt(p0);
	}

	@Override
	public int getInt(int p0) throws SQLException {
		return rowSet.getInt(p0);
	}

	@Override
	public long getLong(String p0) throws SQLException {
		return rowSet.getLong(p0);
	}

	@Override
	public long getLong(int p0) throws SQLException {
		return rowSet.getLong(p0);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return rowSet.getMetaData();
	}

	@Override
	public Reader getNCharacterStream(String p0) throws SQLException {
		return rowSet.getNCharacterStream(p0);
	}

	@Override
	public Reader getNCharacterStream(int p0) throws SQLException {
		return rowSet.getNCharacterStream(p0);
	}

	@Override
	public NClob getNClob(String p0) throws SQLException {
		return rowSet.getNClob(p0);
	}

	@Override
	public NClob getNClob(int p0) throws SQLException {
		return rowSet.getNClob(p0);
	}

	@Override
	public String getNString(String p0) throws SQLException {
		return rowSet.getNString(p0);
	}

	@Override
	public String getNString(int p0) throws SQLException {
		return rowSet.getNString(p0);
	}

	@Override
	public <T> T getObject(String p0, Class<T> p1) throws SQLException {
		return rowSet.getObject(p0, p1);
	}

	@Override
	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
		return rowSet.getObject(p0, p1);
	}

	@Override
	public Object getObject(String p0) throws SQLException {
		return rowSet.getObject(p0);
	}

	@Override
	public <T> T getObject(int p0, Class<T> p1) throws SQLException {
		return rowSet.getObject(p0, p1);
	}

	@Override
	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
		return rowSet.getObject(p0, p1);
	}

	@Override
	public Object getObject(int p0) throws SQLException {
		return rowSet.getObject(p0);
	}

	@Override
	public Ref getRef(String p0) throws SQLException {
		return rowSet.getRef(p0);
	}

	@Override
	public Ref getRef(int p0) throws SQLException {
		return rowSet.getRef(p0);
	}

	@Override
	public int getRow() throws SQLException {
		return rowSet.getRow();
	}

	@Override
	public RowId getRowId(String p0) throws SQLException {
		return rowSet.getRowId(p0);
	}

	@Override
	public RowId getRowId(int p0) throws SQLException {
		return rowSet.getRowId(p0);
	}

	@Override
	public SQLXML getSQLXML(String p0) throws SQLException {
		return rowSet.getSQLXML(p0);
	}

	@Override
	public SQLXML getSQLXML(int p0) throws SQLException {
		return rowSet.getSQLXML(p0);
	}

	@Override
	public short getShort(String p0) throws SQLException {
		return rowSet.getShort(p0);
	}

	@Override
	public short getShort(int p0) throws SQLException {
		return rowSet.getShort(p0);
	}

	@Override
	public Statement getStatement() throws SQLException {
		return rowSet.getStatement();
	}

	@Override
	public String getString(String p0) throws SQLException {
		return rowSet.getString(p0);
	}

	@Override
	public String getString(int p0) throws SQLException {
		return rowSet.getString(p0);
	}

	@Override
	public Time getTime(String p0, Calendar p1) throws SQLException {
		return rowSet.getTime(p0, p1);
	}

	@Override
	public Time getTime(String p0) throws SQLException {
		return rowSet.getTime(p0);
	}

	@Override
	public Time getTime(int p0, Calendar p1) throws SQLException {
		return rowSet.getTime(p0, p1);
	}

	@Override
	public Time getTime(int p0) throws SQLException {
		return rowSet.getTime(p0);
	}

	@Override
	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
		return rowSet.getTimestamp(p0, p1);
	}

	@Override
	public Timestamp getTimestamp(String p0) throws SQLException {
		return rowSet.getTimestamp(p0);
	}

	@Override
	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
		return rowSet.getTimestamp(p0, p1);
	}

	@Override
	public Timestamp getTimestamp(int p0) throws SQLException {
		return rowSet.getTimestamp(p0);
	}

	@Override
	public int getType() throws SQLException {
		return rowSet.getType();
	}

	@Override
	public URL getURL(String p0) throws SQLException {
		return rowSet.getURL(p0);
	}

	@Override
	public URL getURL(int p0) throws SQLException {
		return rowSet.getURL(p0);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(String p0) throws SQLException {
		return rowSet.getUnicodeStream(p0);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(int p0) throws SQLException {
		return rowSet.getUnicodeStream(p0);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return rowSet.getWarnings();
	}

	@Override
	public void insertRow() throws SQLException {
		rowSet.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		return rowSet.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		return rowSet.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return rowSet.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return rowSet.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		return rowSet.isLast();
	}

	@Override
	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		return rowSet.isWrapperFor(p0);
	}

	@Override
	public boolean last() throws SQLException {
		return rowSet.last();
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		rowSet.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		rowSet.moveToInsertRow();
	}

	@Override
	public boolean next() throws SQLException {
		return rowSet.next();
	}

	@Override
	public boolean previous() throws SQLException {
		return rowSet.previous();
	}

	@Override
	public void refreshRow() throws SQLException {
		rowSet.refreshRow();
	}

	@Override
	public boolean relative(int p0) throws SQLException {
		return rowSet.relative(p0);
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return rowSet.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return rowSet.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return rowSet.rowUpdated();
	}

	@Override
	public void setFetchDirection(int p0) throws SQLException {
		rowSet.setFetchDirection(p0);
	}

	@Override
	public void setFetchSize(int p0) throws SQLException {
		rowSet.setFetchSize(p0);
	}

	@Override
	public <T> T unwrap(Class<T> p0) throws SQLException {
		return rowSet.unwrap(p0);
	}

	@Override
	public void updateArray(String p0, Array p1) throws SQLException {
		rowSet.updateArray(p0, p1);
	}

	@Override
	public void updateArray(int p0, Array p1) throws SQLException {
		rowSet.updateArray(p0, p1);
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
		rowSet.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
		rowSet.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
		rowSet.updateAsciiStream(p0, p1);
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		rowSet.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		rowSet.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
		rowSet.updateAsciiStream(p0, p1);
	}

	@Override
	public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException {
		rowSet.updateBigDecimal(p0, p1);
	}

	@Override
	public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException {
		rowSet.updateBigDecimal(p0, p1);
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
		rowSet.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
		rowSet.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
		rowSet.updateBinaryStream(p0, p1);
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		rowSet.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		rowSet.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
		rowSet.updateBinaryStream(p0, p1);
	}

	@Override
	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
		rowSet.updateBlob(p0, p1, p2);
	}

	@Override
	public void updateBlob(String p0, InputStream p1) throws SQLException {
		rowSet.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(String p0, Blob p1) throws SQLException {
		rowSet.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
		rowSet.updateBlob(p0, p1, p2);
	}

	@Override
	public void updateBlob(int p0, InputStream p1) throws SQLException {
		rowSet.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(int p0, Blob p1) throws SQLException {
		rowSet.updateBlob(p0, p1);
	}

	@Override
	public void updateBoolean(String p0, boolean p1) throws SQLException {
		rowSet.updateBoolean(p0, p1);
	}

	@Override
	public void updateBoolean(int p0, boolean p1) throws SQLException {
		rowSet.updateBoolean(p0, p1);
	}

	@Override
	public void updateByte(String p0, byte p1) throws SQLException {
		rowSet.updateByte(p0, p1);
	}

	@Override
	public void updateByte(int p0, byte p1) throws SQLException {
		rowSet.updateByte(p0, p1);
	}

	@Override
	public void updateBytes(String p0, byte[] p1) throws SQLException {
		rowSet.updateBytes(p0, p1);
	}

	@Override
	public void updateBytes(int p0, byte[] p1) throws SQLException {
		rowSet.updateBytes(p0, p1);
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
		rowSet.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		rowSet.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(String p0, Reader p1) throws SQLException {
		rowSet.updateCharacterStream(p0, p1);
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		rowSet.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		rowSet.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(int p0, Reader p1) throws SQLException {
		rowSet.updateCharacterStream(p0, p1);
	}

	@Override
	public void updateClob(String p0, Reader p1, long p2) throws SQLException {
		rowSet.updateClob(p0, p1, p2);
	}

	@Override
	public void updateClob(String p0, Reader p1) throws SQLException {
		rowSet.updateClob(p0, p1);
	}

	@Override
	public void updateClob(String p0, Clob p1) throws SQLException {
		rowSet.updateClob(p0, p1);
	}

	@Override
	public void updateClob(int p0, Reader p1, long p2) throws SQLException {
		rowSet.updateClob(p0, p1, p2);
	}

	@Override
	public void updateClob(int p0, Reader p1) throws SQLException {
		rowSet.updateClob(p0, p1);
	}

	@Override
	public void updateClob(int p0, Clob p1) throws SQLException {
		rowSet.updateClob(p0, p1);
	}

	@Override
	public void updateDate(String p0, Date p1) throws SQLException {
		rowSet.updateDate(p0, p1);
	}

	@Override
	public void updateDate(int p0, Date p1) throws SQLException {
		rowSet.updateDate(p0, p1);
	}

	@Override
	public void updateDouble(String p0, double p1) throws SQLException {
		rowSet.updateDouble(p0, p1);
	}

	@Override
	public void updateDouble(int p0, double p1) throws SQLException {
		rowSet.updateDouble(p0, p1);
	}

	@Override
	public void updateFloat(String p0, float p1) throws SQLException {
		rowSet.updateFloat(p0, p1);
	}

	@Override
	public void updateFloat(int p0, float p1) throws SQLException {
		rowSet.updateFloat(p0, p1);
	}

	@Override
	public void updateInt(String p0, int p1) throws SQLException {
		rowSet.updateInt(p0, p1);
	}

	@Override
	public void updateInt(int p0, int p1) throws SQLException {
		rowSet.updateInt(p0, p1);
	}

	@Override
	public void updateLong(String p0, long p1) throws SQLException {
		rowSet.updateLong(p0, p1);
	}

	@Override
	public void updateLong(int p0, long p1) throws SQLException {
		rowSet.updateLong(p0, p1);
	}

	@Override
	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		rowSet.updateNCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
		rowSet.updateNCharacterStream(p0, p1);
	}

	@Override
	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		rowSet.updateNCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
		rowSet.updateNCharacterStream(p0, p1);
	}

	@Override
	public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
		rowSet.updateNClob(p0, p1, p2);
	}

	@Override
	public void updateNClob(String p0, Reader p1) throws SQLException {
		rowSet.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(String p0, NClob p1) throws SQLException {
		rowSet.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
		rowSet.updateNClob(p0, p1, p2);
	}

	@Override
	public void updateNClob(int p0, Reader p1) throws SQLException {
		rowSet.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(int p0, NClob p1) throws SQLException {
		rowSet.updateNClob(p0, p1);
	}

	@Override
	public void updateNString(String p0, String p1) throws SQLException {
		rowSet.updateNString(p0, p1);
	}

	@Override
	public void updateNString(int p0, String p1) throws SQLException {
		rowSet.updateNString(p0, p1);
	}

	@Override
	public void updateNull(String p0) throws SQLException {
		rowSet.updateNull(p0);
	}

	@Override
	public void updateNull(int p0) throws SQLException {
		rowSet.updateNull(p0);
	}

	@Override
	public void updateObject(String p0, Object p1, int p2) throws SQLException {
		rowSet.updateObject(p0, p1, p2);
	}

	@Override
	public void updateObject(String p0, Object p1) throws SQLException {
		rowSet.updateObject(p0, p1);
	}

	@Override
	public void updateObject(int p0, Object p1, int p2) throws SQLException {
		rowSet.updateObject(p0, p1, p2);
	}

	@Override
	public void updateObject(int p0, Object p1) throws SQLException {
		rowSet.updateObject(p0, p1);
	}

	@Override
	public void updateRef(String p0, Ref p1) throws SQLException {
		rowSet.updateRef(p0, p1);
	}

	@Override
	public void updateRef(int p0, Ref p1) throws SQLException {
		rowSet.updateRef(p0, p1);
	}

	@Override
	public void updateRow() throws SQLException {
		rowSet.updateRow();
	}

	@Override
	public void updateRowId(String p0, RowId p1) throws SQLException {
		rowSet.updateRowId(p0, p1);
	}

	@Override
	public void updateRowId(int p0, RowId p1) throws SQLException {
		rowSet.updateRowId(p0, p1);
	}

	@Override
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
		rowSet.updateSQLXML(p0, p1);
	}

	@Override
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
		rowSet.updateSQLXML(p0, p1);
	}

	@Override
	public void updateShort(String p0, short p1) throws SQLException {
		rowSet.updateShort(p0, p1);
	}

	@Override
	public void updateShort(int p0, short p1) throws SQLException {
		rowSet.updateShort(p0, p1);
	}

	@Override
	public void updateString(String p0, String p1) throws SQLException {
		rowSet.updateString(p0, p1);
	}

	@Override
	public void updateString(int p0, String p1) throws SQLException {
		rowSet.updateString(p0, p1);
	}

	@Override
	public void updateTime(String p0, Time p1) throws SQLException {
		rowSet.updateTime(p0, p1);
	}

	@Override
	public void updateTime(int p0, Time p1) throws SQLException {
		rowSet.updateTime(p0, p1);
	}

	@Override
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
		rowSet.updateTimestamp(p0, p1);
	}

	@Override
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
		rowSet.updateTimestamp(p0, p1);
	}

	@Override
	public boolean wasNull() throws SQLException {
		return rowSet.wasNull();
	}
}
