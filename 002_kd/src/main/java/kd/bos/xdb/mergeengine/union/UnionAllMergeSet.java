/*
 * Streams the rows of a union whose branches are all UNION ALL. Cursor moves and closing go
 * straight to the lazy union result set, and values and metadata are read from the merge set it
 * currently exposes, so no row is buffered or deduplicated.
 */
package kd.bos.xdb.mergeengine.union;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.mergeengine.resultset.UnionExecutionLazyResultSet;

public class UnionAllMergeSet extends AbstractMergeSet {

	private UnionExecutionLazyResultSet unionLazyResultSet;

	public UnionAllMergeSet(UnionExecutionLazyResultSet unionLazyResultSet) throws SQLException {
		this.unionLazyResultSet = unionLazyResultSet;
	}

	@Override
	public boolean next() throws SQLException {
		return unionLazyResultSet.next();
	}

	@Override
	public void close() throws SQLException {
		unionLazyResultSet.close();
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		return unionLazyResultSet.getMergeSet().get(columnIndex+1, type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		return unionLazyResultSet.getMergeSet().get(columnName, type);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return unionLazyResultSet.getMergeSet().getMetaData();
	}
}
