package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Wraps an iterator of value arrays as rows of the given meta.
 */
class InnerRowIteratorWrapper2 extends InnerRowIterator {

	private Iterator<Object[]> iter;
	private RowMeta rowMeta;
	
	InnerRowIteratorWrapper2(RowMeta rowMeta, Iterator<Object[]> iter) {
		this.rowMeta = rowMeta;
		this.iter = iter;
	}
	
	@Override
	protected boolean _hasNext() {
		return iter.hasNext();

	}

	/**
	 * Each value array becomes a row under the shared meta at the moment it is fetched.
	 */
	@Override
	protected Row _next() {
		Object[] values = iter.next();
		return RowFactory.createRow(rowMeta, values, false);
	}

}
