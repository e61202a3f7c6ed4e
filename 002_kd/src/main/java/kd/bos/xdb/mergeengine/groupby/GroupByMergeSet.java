/*
 * Nothing is read until the first next(), which prepares iteratorQueryDataSet. Later next() and
 * get calls read its current row, and close() releases the data set and then the lazy result set
 * beneath it.
 */
package kd.bos.xdb.mergeengine.groupby;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.mergeengine.resultset.IteratorQueryDataSet;

/**
 * Groups the rows of all shards again and folds their partial aggregates, then applies distinct
 * and order by over the groups.
 */
public class GroupByMergeSet extends AbstractMergeSet {

	private IteratorQueryDataSet iteratorQueryDataSet;

	/**
	 * Set only after every preparation step returns, so a call that threw leaves it false and the
	 * next call prepares again.
	 */
	private boolean prepare = false;

	public GroupByMergeSet(IteratorQueryDataSet iteratorQueryDataSet, SelectFeature sf) {
		this.iteratorQueryDataSet = iteratorQueryDataSet;
		this.sf = sf;
	}

	@Override
	public boolean next() throws SQLException {
		// The first next() loads, groups, and optionally deduplicates and sorts; the group-by and
		// order-by items get their column positions from the name maps first.
		if (!prepare) {
			flushMetaNameIndex(iteratorQueryDataSet.getExecutionLazyResultSet().getResultSet());
			GroupByInfo gbi = sf.getGroupByInfo();
			gbi.flushGroupByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
			// build() loads the rows, and groupBy needs the group-by item indexes flushed just
			// above.
			iteratorQueryDataSet.build();
			iteratorQueryDataSet.groupBy(gbi);
			// Distinct runs on the grouped rows and before order by, so sorting sees deduplicated
			// groups.
			if (sf.hasDistinct()) {
				iteratorQueryDataSet.distinct();
			}
			if (sf.hasOrderBy()) {
				// Order-by indexes are resolved only when the select has an order by.
				sf.getOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
				iteratorQueryDataSet.orderBy(sf.getOrderByInfo());
			}
			prepare = true;
		}
		return iteratorQueryDataSet.next();
	}

	@Override
	public void close() throws SQLException {
		if (iteratorQueryDataSet != null) {
			iteratorQueryDataSet.close();
			// Shards not read to the end still hold their result sets.
			iteratorQueryDataSet.getExecutionLazyResultSet().close();
		}
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		// columnIndex is 0-based into the data set's current row.
		return ObjectConverter.convert(iteratorQueryDataSet.getRow().get(columnIndex), type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		// The map holds 1-based positions, while rows are read 0-based.
		return get(colMetaNameIndexMap.get(columnName.toLowerCase()) - 1, type);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return iteratorQueryDataSet.getMetaData();
	}
}
