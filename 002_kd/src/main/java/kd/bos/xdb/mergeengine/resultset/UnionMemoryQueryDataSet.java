/*
 * Replaces the source of IteratorQueryDataSet: build() drains every branch through
 * UnionAllMergeSet and MergSetIterator into an Algo data set, ds, and close() releases that data
 * set and then the branches.
 */
package kd.bos.xdb.mergeengine.resultset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.algo.Algo;
import kd.bos.algo.RowMeta;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.resultset.dataset.MergSetIterator;
import kd.bos.xdb.mergeengine.union.UnionAllMergeSet;

/**
 * Loads the rows of every union branch into one Algo DataSet, so that UNION can remove duplicates
 * in memory. Columns take the first branch's metadata.
 */
public class UnionMemoryQueryDataSet extends IteratorQueryDataSet {

	private final UnionExecutionLazyResultSet unionLazyResultSet;

	public UnionMemoryQueryDataSet(UnionExecutionLazyResultSet unionLazyResultSet) throws SQLException {
		// No single-statement lazy result set is given; the union cursor supplies the rows.
		super(null);
		this.unionLazyResultSet = unionLazyResultSet;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Asking for metadata opens the first branch when none is open yet.
		return unionLazyResultSet.getMergeSet().getMetaData();
	}

	@Override
	public void build() {
		RowMeta rowMeta = getRowMeta();
		try {
			ds = Algo.create(getClass().toString()).createDataSet(new MergSetIterator(new UnionAllMergeSet(unionLazyResultSet)), rowMeta);
		} catch (SQLException e) {
			// Wrapped because build() and close() declare no SQLException.
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public void close() {
		super.close();
		try {
			unionLazyResultSet.close();
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
