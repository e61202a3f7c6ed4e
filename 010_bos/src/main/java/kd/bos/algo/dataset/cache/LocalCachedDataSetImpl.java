/*
 * Implements CachedDataSet without holding any state. The id, row meta, lists, iterator and
 * DataSet it returns are all null, the row count is zero, and close does nothing.
 */
package kd.bos.algo.dataset.cache;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class LocalCachedDataSetImpl implements CachedDataSet {

	@Override
	public String getCacheId() {
		return null;
	}

	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public RowMeta getRowMeta() {
		return null;
	}

	@Override
	public List<Row> getList(int begin, int length) {
		return null;
	}

	@Override
	public Iterator<Row> iterator(int begin, int length) {
		return null;
	}

	@Override
	public void close() {

	}

	@Override
	public DataSet toDataSet(Algo algo, boolean closeAlso) {
		return null;
	}

}
