/*
 * Wraps another MergeSet in a DataSetMergeSet, switches that wrapper into distinct mode, and then
 * forwards every cursor, value, metadata and close call to it, so deduplication happens inside
 * DataSetMergeSet.
 */
package kd.bos.xdb.merge.distinct;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.dataset.DataSetMergeSet;

/**
 * 去重dms
 *
 */
public final  class DistinctDataSetMergeSet implements MergeSet{
	private  DataSetMergeSet ms;
	public DistinctDataSetMergeSet(MergeSet ms) {
		this.ms=new DataSetMergeSet(ms);
		// This runs inside the constructor, so no caller can read rows before distinct mode is
		// set.
		this.ms.distinct();
	 }

	@Override
	public boolean next() throws SQLException {
		return ms.next();
	}
	
	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		return ms.get(columnIndex, type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		return ms.get(columnName, type);
	}

	@Override
	public void close() throws SQLException {
		ms.close();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return ms.getMetaData();
	}

}
