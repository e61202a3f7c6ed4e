/*
 * Reads every row of another merge set into a RowSet when constructed, then hands the rows out one
 * at a time, optionally after regrouping them with Aggregator and sorting them with
 * OrderByComparator. Each next() call removes the head row from the RowSet, so groupBy and OrderBy
 * must run before the first next() or they only see the rows that are left. Lookups by column name
 * go through the RowSet's lowercase index map.
 */
package kd.bos.xdb.merge.resultset.memory;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.groupby.Aggregator;
import kd.bos.xdb.merge.orderby.OrderByComparator;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;

/**
 * 内存合并实现
 * 将结果全部读入内存，在内存中进行分组聚合与排序
 */
public final class MemoryMergeSet implements MergeSet {
	private RowSet rowSet;
	/**
	 * Loading happens entirely here, and a read failure comes out as the unchecked exception from
	 * ExceptionUtil.wrap.
	 */
	public MemoryMergeSet(MergeSet ms) {
		try {
			this.rowSet = new RowSet(ms);
		}catch(SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	@Override
	public boolean next() throws SQLException {
		return rowSet.next();
	}
	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		return ObjectConverter.convert(rowSet.getRow()
				.get(columnIndex), type);
	}
	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		return ObjectConverter.convert(rowSet.getRow()
				.get(rowSet.getColumnIndex(columnName)), type);
	}
	@Override
	public void close() throws SQLException {
		// After the first close the field is null, so a second close does nothing.
		if(rowSet!=null) {
			rowSet.close();
			rowSet = null;
		}
	}
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return rowSet.getMetaData();
	}
	public void groupBy(GroupByInfo gbi)throws SQLException {
		// The aggregator replaces the whole buffered list, so grouping must come before sorting
		// and before reading.
		Aggregator agg = new Aggregator(gbi,rowSet.getColumnIndexMap(),rowSet.getMetaData());
		List<Row> list = agg.agg(rowSet.getRows());
		rowSet.setInnerData(list);
	}
	public void OrderBy(OrderByInfo obi) {
		rowSet.orderBy(new OrderByComparator(obi,rowSet.getColumnIndexMap()));
	}
}
