/*
 * Serves merged rows for DISTINCT queries from an IteratorQueryDataSet: the first call to next
 * builds the data set, applies distinct and, when ORDER BY is present, sorts it, and each call
 * then advances one row.
 */
package kd.bos.xdb.mergeengine.distinct;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.mergeengine.resultset.IteratorQueryDataSet;

public class DistinctMergeSet extends AbstractMergeSet {

	private IteratorQueryDataSet iteratorQueryDataSet;

	private boolean prepare = false;

	public DistinctMergeSet(IteratorQueryDataSet iteratorQueryDataSet, SelectFeature sf) throws SQLException {
		this.iteratorQueryDataSet = iteratorQueryDataSet;
		this.sf = sf;
	}

	@Override
	public boolean next() throws SQLException {
		// Preparation runs only once: column name indexes come from the lazy result set's
		// metadata, and ORDER BY item indexes are refreshed from them before sorting so the sort
		// columns match the built rows.
		if (!prepare) {
			flushMetaNameIndex(iteratorQueryDataSet.getExecutionLazyResultSet().getResultSet());
			iteratorQueryDataSet.build();
			iteratorQueryDataSet.distinct();
			if (sf.hasOrderBy()) {
				sf.getOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
				iteratorQueryDataSet.orderBy(sf.getOrderByInfo());
			}
			prepare = true;
		}
		if (iteratorQueryDataSet.next()) {
			return true;
		}
		return false;
	}

	@Override
	public void close() throws SQLException {
		if (iteratorQueryDataSet != null) {
			iteratorQueryDataSet.close();
		}
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		return ObjectConverter.convert(iteratorQueryDataSet.getRow().get(columnIndex), type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		// Names are looked up in lower case, and the map holds 1-based positions, so one is
		// subtracted before reading the current row.
		int columnIndex = colMetaNameIndexMap.get(columnName.toLowerCase());
		return get(columnIndex - 1, type);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return iteratorQueryDataSet.getMetaData();
	}
}
