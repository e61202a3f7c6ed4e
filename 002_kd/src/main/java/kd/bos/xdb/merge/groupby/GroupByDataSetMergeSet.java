/*
 * Applies GROUP BY merging through a DataSetMergeSet that wraps the given merge set. Grouping runs
 * lazily on the first next(), guarded by the flag, and every read after that is delegated to the
 * wrapped set. close releases the wrapped set once.
 */
package kd.bos.xdb.merge.groupby;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.dataset.DataSetMergeSet;

public final class GroupByDataSetMergeSet implements MergeSet {

	private boolean playGgroupBy = false;
	private DataSetMergeSet ms;
	private GroupByInfo gbi;

	public GroupByDataSetMergeSet(MergeSet ms, GroupByInfo gbi) {
		this.ms = new DataSetMergeSet(ms);
		this.gbi = gbi;
	}

	@Override
	public boolean next() throws SQLException {
		// INFO 第一次调用时执行group By处理；
		if (!playGgroupBy) {
			// groupBy must run before the first row is read, and the flag stops later next() calls
			// from grouping again.
			this.ms.groupBy(gbi);
			playGgroupBy = true;
		}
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
		// Nulling the field makes a second close a no-op.
		if (ms != null) {
			ms.close();
			ms = null;
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return ms.getMetaData();
	}

}
