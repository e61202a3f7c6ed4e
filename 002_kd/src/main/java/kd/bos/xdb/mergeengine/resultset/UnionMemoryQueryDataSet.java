package kd.bos.xdb.mergeengine.resultset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.RowMeta;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Loads the rows of every union branch into one Algo DataSet, so that UNION can remove duplicates
 * in memory. Columns take the first branch's metadata.
 */
public class UnionMemoryQueryDataSet extends IteratorQueryDataSet {

	private final UnionExecutionLazyResultSet unionLazyResultSet;

	public UnionMemoryQueryDataSet(UnionExecutionLazyResultSet unionLazyResultSet) throws SQLException {
		super(null);
		this.unionLazyResultSet = unionLazyResultSet;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return unionLazyResultSet.getMergeSet().getMetaData();
	}

	@Override
	public void build() {
		RowMeta rowMeta = getRowMeta();
		final int count = rowMeta.getFieldCount();
		// hasNext advances the union cursor, so it must be called once before each next.
		Iterator<Object[]> iterator = new Iterator<Object[]>() {
			@Override
			public boolean hasNext() {
				try {
					return unionLazyResultSet.next();
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			}

			@Override
			public Object[] next() {
				try {
					Object[] values = new Object[count];
					for (int i = 0; i < count; i++) {
						values[i] = unionLazyResultSet.getMergeSet().get(i + 1, Object.class);
					}
					return values;
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		};
		ds = Algo.create(getClass().toString()).createDataSet(iterator, rowMeta);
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
