/*
 * Only getColumnCount is changed. Every per-column call and the wrapper checks pass through to md
 * with the column number unchanged, so columns 1 to columnCount mean the same columns in both.
 */
package kd.bos.xdb.merge.orderby;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Metadata that shows only the first columnCount columns. Order-by columns that were appended to
 * the select list for merging stay hidden from the caller.
 */
public class ReduceOrderByColumnResultSetMetaData implements ResultSetMetaData {

	private final ResultSetMetaData md;

	/**
	 * Taken as given: 3 over the 5 columns of md makes a caller's loop up to getColumnCount read
	 * columns 1 to 3 only.
	 */
	private final int columnCount;

	public ReduceOrderByColumnResultSetMetaData(ResultSetMetaData md, int columnCount) {
		this.md = md;
		this.columnCount = columnCount;
	}

	@Override
	public int getColumnCount() throws SQLException { return columnCount; }

	/**
	 * Column numbers are not checked against columnCount. With columnCount 3 over the 5 columns of
	 * md, getColumnName(4) still returns the fourth name from md, so hiding depends on callers
	 * bounding their loops by getColumnCount.
	 */
	@Override
	public boolean isAutoIncrement(int column) throws SQLException { return md.isAutoIncrement(column); }

	@Override
	public boolean isCaseSensitive(int column) throws SQLException { return md.isCaseSensitive(column); }

	@Override
	public boolean isSearchable(int column) throws SQLException { return md.isSearchable(column); }

	@Override
	public boolean isCurrency(int column) throws SQLException { return md.isCurrency(column); }

	@Override
	public int isNullable(int column) throws SQLException { return md.isNullable(column); }

	@Override
	public boolean isSigned(int column) throws SQLException { return md.isSigned(column); }

	@Override
	public int getColumnDisplaySize(int column) throws SQLException { return md.getColumnDisplaySize(column); }

	@Override
	public String getColumnLabel(int column) throws SQLException { return md.getColumnLabel(column); }

	@Override
	public String getColumnName(int column) throws SQLException { return md.getColumnName(column); }

	@Override
	public String getSchemaName(int column) throws SQLException { return md.getSchemaName(column); }

	@Override
	public int getPrecision(int column) throws SQLException { return md.getPrecision(column); }

	@Override
	public int getScale(int column) throws SQLException { return md.getScale(column); }

	@Override
	public String getTableName(int column) throws SQLException { return md.getTableName(column); }

	@Override
	public String getCatalogName(int column) throws SQLException { return md.getCatalogName(column); }

	@Override
	public int getColumnType(int column) throws SQLException { return md.getColumnType(column); }

	@Override
	public String getColumnTypeName(int column) throws SQLException { return md.getColumnTypeName(column); }

	@Override
	public boolean isReadOnly(int column) throws SQLException { return md.isReadOnly(column); }

	@Override
	public boolean isWritable(int column) throws SQLException { return md.isWritable(column); }

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException { return md.isDefinitelyWritable(column); }

	@Override
	public String getColumnClassName(int column) throws SQLException { return md.getColumnClassName(column); }

	/**
	 * Asking for ResultSetMetaData or this class returns the wrapper itself, which keeps the
	 * reduced count; only other types are passed to md.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : md.unwrap(iface); }

	/**
	 * Agrees with unwrap: true for any type this wrapper is an instance of, otherwise md decides.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || md.isWrapperFor(iface); }

}
