/*
 * The proxy keeps no state beyond the wrapped result set. Cursor position, the last-read null
 * flag, warnings, fetch settings, pending row updates and closed state all live in rs, so they
 * look the same through the proxy as through rs. Every method passes its arguments on unchanged,
 * with no column remapping and no exception translation, so a SQLException from rs reaches the
 * caller as it is. Only unwrap and isWrapperFor add logic, checking the proxy itself before asking
 * rs.
 */
package kd.bos.xdb.merge;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A ResultSet that hands every call on to the wrapped result set rs. Subclasses override the calls
 * they change.
 */
public class ProxyResultSet implements ResultSet {

	/**
	 * The only state of the proxy; it is set once and never replaced. It is protected so a
	 * subclass can call rs directly when it overrides a method but still needs the original
	 * behaviour. Null is not rejected, so a proxy built on null fails with NullPointerException on
	 * its first call.
	 */
	protected final ResultSet rs;

	/**
	 * Takes rs as it is, open or closed and at any cursor position, and the proxy starts wherever
	 * rs stands: if rs has already been moved past two rows, the first next through the proxy
	 * lands on its third row.
	 */
	public ProxyResultSet(ResultSet rs) {
		this.rs = rs;
	}

	/**
	 * Moves the cursor of rs. Every getter below reads the current row of rs, so a subclass that
	 * overrides next to skip or buffer rows must leave rs on the row it wants those getters to
	 * see.
	 */
	@Override
	public boolean next() throws SQLException { return rs.next(); }

	/**
	 * Closes rs itself, not just the proxy. The proxy has nothing of its own to release, so
	 * afterwards isClosed and every getter behave exactly as they do on the closed rs.
	 */
	@Override
	public void close() throws SQLException { rs.close(); }

	/**
	 * Answers for the last getter that ran on rs. Each getter here goes straight to rs, so the
	 * flag matches the proxy's last read. A subclass getter that produces a value without reading
	 * rs leaves this flag describing an earlier column.
	 */
	@Override
	public boolean wasNull() throws SQLException { return rs.wasNull(); }

	/**
	 * Column indexes pass through unchanged, so index n always means column n of rs; this class
	 * has no mapping between proxy columns and rs columns.
	 */
	@Override
	public String getString(int columnIndex) throws SQLException { return rs.getString(columnIndex); }

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException { return rs.getBoolean(columnIndex); }

	@Override
	public byte getByte(int columnIndex) throws SQLException { return rs.getByte(columnIndex); }

	@Override
	public short getShort(int columnIndex) throws SQLException { return rs.getShort(columnIndex); }

	@Override
	public int getInt(int columnIndex) throws SQLException { return rs.getInt(columnIndex); }

	@Override
	public long getLong(int columnIndex) throws SQLException { return rs.getLong(columnIndex); }

	@Override
	public float getFloat(int columnIndex) throws SQLException { return rs.getFloat(columnIndex); }

	@Override
	public double getDouble(int columnIndex) throws SQLException { return rs.getDouble(columnIndex); }

	/**
	 * The variant that takes a scale is forwarded too, so any rounding to that scale is done by
	 * rs.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return rs.getBigDecimal(columnIndex, scale); }

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException { return rs.getBytes(columnIndex); }

	@Override
	public Date getDate(int columnIndex) throws SQLException { return rs.getDate(columnIndex); }

	@Override
	public Time getTime(int columnIndex) throws SQLException { return rs.getTime(columnIndex); }

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException { return rs.getTimestamp(columnIndex); }

	/**
	 * Streams come from rs and are tied to its current row. A driver may close such a stream when
	 * the cursor moves, and moving through the proxy moves rs, so read a stream fully before
	 * calling next again.
	 */
	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException { return rs.getAsciiStream(columnIndex); }

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { return rs.getUnicodeStream(columnIndex); }

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException { return rs.getBinaryStream(columnIndex); }

	/**
	 * Labels are resolved by rs, so case handling and the choice among duplicate labels follow the
	 * rules of rs, not anything in the proxy.
	 */
	@Override
	public String getString(String columnLabel) throws SQLException { return rs.getString(columnLabel); }

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException { return rs.getBoolean(columnLabel); }

	@Override
	public byte getByte(String columnLabel) throws SQLException { return rs.getByte(columnLabel); }

	@Override
	public short getShort(String columnLabel) throws SQLException { return rs.getShort(columnLabel); }

	@Override
	public int getInt(String columnLabel) throws SQLException { return rs.getInt(columnLabel); }

	@Override
	public long getLong(String columnLabel) throws SQLException { return rs.getLong(columnLabel); }

	@Override
	public float getFloat(String columnLabel) throws SQLException { return rs.getFloat(columnLabel); }

	@Override
	public double getDouble(String columnLabel) throws SQLException { return rs.getDouble(columnLabel); }

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return rs.getBigDecimal(columnLabel, scale); }

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException { return rs.getBytes(columnLabel); }

	@Override
	public Date getDate(String columnLabel) throws SQLException { return rs.getDate(columnLabel); }

	@Override
	public Time getTime(String columnLabel) throws SQLException { return rs.getTime(columnLabel); }

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException { return rs.getTimestamp(columnLabel); }

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException { return rs.getAsciiStream(columnLabel); }

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { return rs.getUnicodeStream(columnLabel); }

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException { return rs.getBinaryStream(columnLabel); }

	/**
	 * The warning chain belongs to rs; clearing it through the proxy clears it for every holder of
	 * rs.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }

	@Override
	public void clearWarnings() throws SQLException { rs.clearWarnings(); }

	@Override
	public String getCursorName() throws SQLException { return rs.getCursorName(); }

	/**
	 * Returns the metadata of rs unchanged, counting every column rs has. A subclass that hides
	 * trailing columns has to override this, for instance by wrapping the result in
	 * ReduceOrderByColumnResultSetMetaData; otherwise callers see the hidden columns too.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }

	/**
	 * Returns whatever Java object rs maps the column to, with no conversion here, so the runtime
	 * type depends on the driver behind rs.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException { return rs.getObject(columnIndex); }

	@Override
	public Object getObject(String columnLabel) throws SQLException { return rs.getObject(columnLabel); }

	/**
	 * The index is found in the column order of rs. That order matches the proxy's, because
	 * getters never remap indexes.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException { return rs.findColumn(columnLabel); }

	/**
	 * The Reader comes from rs and follows the same current-row lifetime as the streams above.
	 */
	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException { return rs.getCharacterStream(columnIndex); }

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException { return rs.getCharacterStream(columnLabel); }

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return rs.getBigDecimal(columnIndex); }

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return rs.getBigDecimal(columnLabel); }

	/**
	 * Position questions are answered by rs, and the proxy keeps no row counter. The answers
	 * therefore stay correct when rs was moved before wrapping or is moved directly later.
	 */
	@Override
	public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }

	@Override
	public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }

	@Override
	public boolean isFirst() throws SQLException { return rs.isFirst(); }

	@Override
	public boolean isLast() throws SQLException { return rs.isLast(); }

	/**
	 * Scrolling works only if rs was opened scrollable; on a forward-only rs these calls end in
	 * the SQLException that rs throws, passed on unchanged.
	 */
	@Override
	public void beforeFirst() throws SQLException { rs.beforeFirst(); }

	@Override
	public void afterLast() throws SQLException { rs.afterLast(); }

	@Override
	public boolean first() throws SQLException { return rs.first(); }

	@Override
	public boolean last() throws SQLException { return rs.last(); }

	/**
	 * The row number comes from rs: if rs already stands on its third row when wrapped, the proxy
	 * also reports 3, not 0 or 1.
	 */
	@Override
	public int getRow() throws SQLException { return rs.getRow(); }

	/**
	 * absolute and relative take the same signed offsets rs does; for example, absolute(-1) asks
	 * rs for its last row.
	 */
	@Override
	public boolean absolute(int row) throws SQLException { return rs.absolute(row); }

	@Override
	public boolean relative(int rows) throws SQLException { return rs.relative(rows); }

	@Override
	public boolean previous() throws SQLException { return rs.previous(); }

	/**
	 * Fetch hints are set on rs and read back from rs, so a value set through the proxy is seen by
	 * every other holder of rs, and the reverse.
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException { rs.setFetchDirection(direction); }

	@Override
	public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }

	@Override
	public void setFetchSize(int rows) throws SQLException { rs.setFetchSize(rows); }

	@Override
	public int getFetchSize() throws SQLException { return rs.getFetchSize(); }

	/**
	 * Type and concurrency are those of rs; wrapping never makes rs scrollable or updatable.
	 */
	@Override
	public int getType() throws SQLException { return rs.getType(); }

	@Override
	public int getConcurrency() throws SQLException { return rs.getConcurrency(); }

	/**
	 * These flags describe changes to the current row of rs, including changes made through the
	 * update methods below.
	 */
	@Override
	public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }

	@Override
	public boolean rowInserted() throws SQLException { return rs.rowInserted(); }

	@Override
	public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }

	/**
	 * Update calls write straight into the current row or insert row of rs, and nothing is
	 * buffered in the proxy. Nothing reaches the database until updateRow or insertRow runs on rs,
	 * and a read-only rs rejects these calls with its own SQLException.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException { rs.updateNull(columnIndex); }

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { rs.updateBoolean(columnIndex, x); }

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException { rs.updateByte(columnIndex, x); }

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException { rs.updateShort(columnIndex, x); }

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException { rs.updateInt(columnIndex, x); }

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException { rs.updateLong(columnIndex, x); }

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException { rs.updateFloat(columnIndex, x); }

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException { rs.updateDouble(columnIndex, x); }

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { rs.updateBigDecimal(columnIndex, x); }

	@Override
	public void updateString(int columnIndex, String x) throws SQLException { rs.updateString(columnIndex, x); }

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { rs.updateBytes(columnIndex, x); }

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException { rs.updateDate(columnIndex, x); }

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException { rs.updateTime(columnIndex, x); }

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { rs.updateTimestamp(columnIndex, x); }

	/**
	 * The int length is passed on as given. The long-length forms and the no-length forms further
	 * down also go to the matching overloads of rs, so rs receives exactly the overload the caller
	 * picked.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }

	@Override
	public void updateObject(int columnIndex, Object x, int length) throws SQLException { rs.updateObject(columnIndex, x, length); }

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException { rs.updateObject(columnIndex, x); }

	/**
	 * Label-based updates resolve the label in rs, just as label-based getters do.
	 */
	@Override
	public void updateNull(String columnLabel) throws SQLException { rs.updateNull(columnLabel); }

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { rs.updateBoolean(columnLabel, x); }

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException { rs.updateByte(columnLabel, x); }

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException { rs.updateShort(columnLabel, x); }

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException { rs.updateInt(columnLabel, x); }

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException { rs.updateLong(columnLabel, x); }

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException { rs.updateFloat(columnLabel, x); }

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException { rs.updateDouble(columnLabel, x); }

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { rs.updateBigDecimal(columnLabel, x); }

	@Override
	public void updateString(String columnLabel, String x) throws SQLException { rs.updateString(columnLabel, x); }

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { rs.updateBytes(columnLabel, x); }

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException { rs.updateDate(columnLabel, x); }

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException { rs.updateTime(columnLabel, x); }

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { rs.updateTimestamp(columnLabel, x); }

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }

	@Override
	public void updateObject(String columnLabel, Object x, int length) throws SQLException { rs.updateObject(columnLabel, x, length); }

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException { rs.updateObject(columnLabel, x); }

	/**
	 * The whole insert sequence runs on rs: moveToInsertRow, then update calls, then insertRow,
	 * then moveToCurrentRow to go back. Calling these in another order fails inside rs, not in the
	 * proxy.
	 */
	@Override
	public void insertRow() throws SQLException { rs.insertRow(); }

	@Override
	public void updateRow() throws SQLException { rs.updateRow(); }

	@Override
	public void deleteRow() throws SQLException { rs.deleteRow(); }

	/**
	 * Both calls act on the row buffer of rs, so they also affect updates made earlier through the
	 * proxy.
	 */
	@Override
	public void refreshRow() throws SQLException { rs.refreshRow(); }

	@Override
	public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }

	@Override
	public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }

	@Override
	public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }

	/**
	 * Returns the statement that produced rs, not any wrapper, so work done through that statement
	 * bypasses the proxy and any overrides a subclass adds.
	 */
	@Override
	public Statement getStatement() throws SQLException { return rs.getStatement(); }

	/**
	 * The type map is handed to rs as given, with no check here.
	 */
	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return rs.getObject(columnIndex, map); }

	/**
	 * Ref, Blob, Clob and Array objects come straight from rs; the proxy does not track them or
	 * free them.
	 */
	@Override
	public Ref getRef(int columnIndex) throws SQLException { return rs.getRef(columnIndex); }

	@Override
	public Blob getBlob(int columnIndex) throws SQLException { return rs.getBlob(columnIndex); }

	@Override
	public Clob getClob(int columnIndex) throws SQLException { return rs.getClob(columnIndex); }

	@Override
	public Array getArray(int columnIndex) throws SQLException { return rs.getArray(columnIndex); }

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return rs.getObject(columnLabel, map); }

	@Override
	public Ref getRef(String columnLabel) throws SQLException { return rs.getRef(columnLabel); }

	@Override
	public Blob getBlob(String columnLabel) throws SQLException { return rs.getBlob(columnLabel); }

	@Override
	public Clob getClob(String columnLabel) throws SQLException { return rs.getClob(columnLabel); }

	@Override
	public Array getArray(String columnLabel) throws SQLException { return rs.getArray(columnLabel); }

	/**
	 * The Calendar is passed on unchanged, so any time-zone adjustment it drives is done by rs.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { return rs.getDate(columnIndex, cal); }

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { return rs.getDate(columnLabel, cal); }

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { return rs.getTime(columnIndex, cal); }

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { return rs.getTime(columnLabel, cal); }

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return rs.getTimestamp(columnIndex, cal); }

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return rs.getTimestamp(columnLabel, cal); }

	/**
	 * Turning the column value into a URL, and any failure from a malformed value, happens in rs.
	 */
	@Override
	public URL getURL(int columnIndex) throws SQLException { return rs.getURL(columnIndex); }

	@Override
	public URL getURL(String columnLabel) throws SQLException { return rs.getURL(columnLabel); }

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException { rs.updateRef(columnIndex, x); }

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException { rs.updateRef(columnLabel, x); }

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException { rs.updateBlob(columnIndex, x); }

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException { rs.updateBlob(columnLabel, x); }

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException { rs.updateClob(columnIndex, x); }

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException { rs.updateClob(columnLabel, x); }

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException { rs.updateArray(columnIndex, x); }

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException { rs.updateArray(columnLabel, x); }

	/**
	 * RowId values come from rs; the proxy neither checks nor converts them.
	 */
	@Override
	public RowId getRowId(int columnIndex) throws SQLException { return rs.getRowId(columnIndex); }

	@Override
	public RowId getRowId(String columnLabel) throws SQLException { return rs.getRowId(columnLabel); }

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException { rs.updateRowId(columnIndex, x); }

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException { rs.updateRowId(columnLabel, x); }

	/**
	 * Holdability is that of rs; the proxy does not change whether rs stays open across commits.
	 */
	@Override
	public int getHoldability() throws SQLException { return rs.getHoldability(); }

	/**
	 * Reports the state of rs, so closing rs directly or through another wrapper also makes this
	 * true here.
	 */
	@Override
	public boolean isClosed() throws SQLException { return rs.isClosed(); }

	/**
	 * National-character updates and getters are forwarded like all the others, with no character
	 * handling in between.
	 */
	@Override
	public void updateNString(int columnIndex, String x) throws SQLException { rs.updateNString(columnIndex, x); }

	@Override
	public void updateNString(String columnLabel, String x) throws SQLException { rs.updateNString(columnLabel, x); }

	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException { rs.updateNClob(columnIndex, x); }

	@Override
	public void updateNClob(String columnLabel, NClob x) throws SQLException { rs.updateNClob(columnLabel, x); }

	/**
	 * NClob and SQLXML objects come straight from rs, with the same lifetime rules as the other
	 * large objects.
	 */
	@Override
	public NClob getNClob(int columnIndex) throws SQLException { return rs.getNClob(columnIndex); }

	@Override
	public NClob getNClob(String columnLabel) throws SQLException { return rs.getNClob(columnLabel); }

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException { return rs.getSQLXML(columnIndex); }

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return rs.getSQLXML(columnLabel); }

	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { rs.updateSQLXML(columnIndex, x); }

	@Override
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { rs.updateSQLXML(columnLabel, x); }

	@Override
	public String getNString(int columnIndex) throws SQLException { return rs.getNString(columnIndex); }

	@Override
	public String getNString(String columnLabel) throws SQLException { return rs.getNString(columnLabel); }

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException { return rs.getNCharacterStream(columnIndex); }

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException { return rs.getNCharacterStream(columnLabel); }

	/**
	 * Long lengths are passed to rs as given, with no range check here.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnIndex, x, length); }

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnLabel, x, length); }

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBlob(columnIndex, x, length); }

	@Override
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBlob(columnLabel, x, length); }

	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException { rs.updateClob(columnIndex, x, length); }

	@Override
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException { rs.updateClob(columnLabel, x, length); }

	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { rs.updateNClob(columnIndex, x, length); }

	@Override
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { rs.updateNClob(columnLabel, x, length); }

	/**
	 * These forms take no length and leave it to rs to read until the stream or reader ends.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateNCharacterStream(columnIndex, x); }

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { rs.updateNCharacterStream(columnLabel, x); }

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { rs.updateAsciiStream(columnIndex, x); }

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { rs.updateBinaryStream(columnIndex, x); }

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateCharacterStream(columnIndex, x); }

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { rs.updateAsciiStream(columnLabel, x); }

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { rs.updateBinaryStream(columnLabel, x); }

	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { rs.updateCharacterStream(columnLabel, x); }

	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { rs.updateBlob(columnIndex, x); }

	@Override
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { rs.updateBlob(columnLabel, x); }

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException { rs.updateClob(columnIndex, x); }

	@Override
	public void updateClob(String columnLabel, Reader x) throws SQLException { rs.updateClob(columnLabel, x); }

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException { rs.updateNClob(columnIndex, x); }

	@Override
	public void updateNClob(String columnLabel, Reader x) throws SQLException { rs.updateNClob(columnLabel, x); }

	/**
	 * Conversion to the requested class is done by rs; a class rs cannot produce fails with the
	 * SQLException of rs.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return rs.getObject(columnIndex, type); }

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return rs.getObject(columnLabel, type); }

	/**
	 * Checks the proxy first, then rs. unwrap(ProxyResultSet.class) and unwrap(ResultSet.class)
	 * both return this proxy, since it is an instance of both, so rs is never reached that way.
	 * Only a type the proxy does not implement, such as a driver-specific class, is passed to rs.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : rs.unwrap(iface); }

	/**
	 * Mirrors unwrap: true when the proxy itself is an instance of iface, otherwise rs decides, so
	 * isWrapperFor(ResultSet.class) is always true here.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || rs.isWrapperFor(iface); }

}
