/*
 * Applies GROUP BY merging on an in-memory MemoryMergeSet, reusing the input when it already is
 * one and wrapping it otherwise. Grouping runs once on the first next(), and each read after that
 * goes to the in-memory set. close releases it once.
 */
package kd.bos.xdb.merge.groupby;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.memory.MemoryMergeSet;

/**
 * 
 * 处理有group by语句的数据合并类
 * 
 */
public final class GroupByMemoryMergeSet implements MergeSet {

	private boolean playGgroupBy = false;
	private MemoryMergeSet ms;
	private GroupByInfo gbi;

	public GroupByMemoryMergeSet(MergeSet ms, GroupByInfo gbi) {
		// Only a set that is not already in memory is wrapped, which avoids copying rows a second
		// time.
		this.ms = ms instanceof MemoryMergeSet ? (MemoryMergeSet) ms : new MemoryMergeSet(ms);
		this.gbi = gbi;
	}

	@Override
	public boolean next() throws SQLException {
		// INFO 第一次调用时执行group By处理；
		if (!playGgroupBy) {
			// Grouping waits for the first next() so that building the merge set reads no rows;
			// the flag keeps it from running twice.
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
