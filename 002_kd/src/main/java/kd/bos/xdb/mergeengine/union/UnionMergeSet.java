/*
 * Presents a UNION result that needs duplicates removed. On the first next() it registers column
 * names from the metadata, loads all branch rows into the in-memory data set and deduplicates
 * them. It then iterates the remaining rows and reads values by column index or by lower-cased
 * column name.
 */
package kd.bos.xdb.mergeengine.union;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.mergeengine.resultset.UnionMemoryQueryDataSet;

public class UnionMergeSet extends AbstractMergeSet {

	private UnionMemoryQueryDataSet unionMermoryResultSet;
	/**
	 * Set after the one-time preparation in next(), so later calls only advance the cursor.
	 */
	private boolean prepare = false;

	public UnionMergeSet(UnionMemoryQueryDataSet unionMermoryResultSet) throws SQLException {
		this.unionMermoryResultSet = unionMermoryResultSet;
	}

	@Override
	public boolean next() throws SQLException {
		if (!prepare) {
			flushMetaNameIndex(unionMermoryResultSet.getMetaData());
			unionMermoryResultSet.build();
			unionMermoryResultSet.distinct();
			prepare = true;
		}
		return unionMermoryResultSet.next();
	}

	@Override
	public void close() throws SQLException {
		unionMermoryResultSet.close();
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		return ObjectConverter.convert(unionMermoryResultSet.getRow().get(columnIndex), type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		// Names are matched lower-cased. The stored index is one-based and is shifted to the
		// zero-based index that get(int) passes to the row, so a stored 1 reads row element 0.
		int columnIndex = colMetaNameIndexMap.get(columnName.toLowerCase());
		return get(columnIndex - 1, type);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return unionMermoryResultSet.getMetaData();
	}
}
