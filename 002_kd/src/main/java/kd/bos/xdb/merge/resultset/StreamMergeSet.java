/*
 * A MergeSet over plain result sets: next() moves cur past each exhausted set, the get methods
 * read the set at cur, and close() shuts them all once.
 */
package kd.bos.xdb.merge.resultset;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Streams the rows of several result sets one after another, in the order given, without
 * buffering. All result sets are expected to share the first one's columns.
 */
public class StreamMergeSet implements MergeSet {

	private final ResultSet[] rss;

	/**
	 * Index of the set being read; it only grows, and it equals rss.length after the last set is
	 * spent.
	 */
	private int cur = 0;

	private boolean closed = false;

	public StreamMergeSet(ResultSet... rss) {
		this.rss = rss;
	}

	@Override
	public boolean next() throws SQLException {
		while (cur < rss.length) {
			if (rss[cur].next()) {
				return true;
			}
			cur++;
		}
		return false;
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		// Columns are 0-based here and shifted for JDBC's 1-based getObject, so index 0 reads
		// column 1; call only after next() returned true.
		return ObjectConverter.convert(rss[cur].getObject(columnIndex + 1), type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		return ObjectConverter.convert(rss[cur].getObject(columnName), type);
	}

	/**
	 * Every result set is closed, even when one of them fails; the first failure is thrown.
	 */
	@Override
	public void close() throws SQLException {
		if (closed) {
			return;
		}
		// Marked before closing, so a repeated close() returns at once even when this one threw.
		closed = true;
		SQLException error = null;
		for (ResultSet rs : rss) {
			try {
				rs.close();
			} catch (SQLException e) {
				if (error == null) {
					error = e;
				} else {
					error.addSuppressed(e);
				}
			}
		}
		if (error != null) {
			throw error;
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return rss[0].getMetaData();
	}

}
