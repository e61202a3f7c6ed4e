/*
 * Builds row-set metadata from two parallel arrays and wraps the empty CachedRowSet in a
 * KDResultSet with no statement, so getStatement returns null.
 */
package kd.bos.ksql.shell;

import java.sql.SQLException;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A result set held in memory, with the given column names and java.sql.Types and no rows yet:
 * KDStatement answers a throttled test query with one.
 */
public class InternalDataResultSet extends KDResultSet {

	public InternalDataResultSet(String[] columnNames, int[] columnTypes) throws SQLException {
		super(createRowSet(columnNames, columnTypes), null);
	}

	private static CachedRowSet createRowSet(String[] columnNames, int[] columnTypes) throws SQLException {
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		// Columns are numbered from 1, each name serves as both name and label, and columnTypes
		// must hold at least as many entries as columnNames.
		md.setColumnCount(columnNames.length);
		for (int i = 0; i < columnNames.length; i++) {
			md.setColumnName(i + 1, columnNames[i]);
			md.setColumnLabel(i + 1, columnNames[i]);
			md.setColumnType(i + 1, columnTypes[i]);
		}
		CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
		rowSet.setMetaData(md);
		return rowSet;
	}
}
