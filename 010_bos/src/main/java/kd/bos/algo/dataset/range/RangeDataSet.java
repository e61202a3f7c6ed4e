/*
 * Passes through a window of its single input's rows. It discards the first start rows, then
 * yields at most length rows, and keeps the input's row metadata unchanged.
 */
package kd.bos.algo.dataset.range;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * 截取一段记录
 */
public class RangeDataSet extends AbstractDataSet {
	private int start;
	private int length;

	public RangeDataSet(AbstractDataSet dataSet, int start, int length) {
		this("Limit", dataSet, start, length);
	}

	protected RangeDataSet(String name, AbstractDataSet dataSet, int start, int length) {
		super(name, dataSet);
		this.start = start;
		if (start < 0) {
			start = 0;
		}
		this.length = length;
		// A zero length is allowed and yields no rows; only negative values are rejected.
		if (length < 0) {
			throw new AlgoException("Illegal length %d", length);
		}
		this.rowMeta = createTargetRowMeta();
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		// With length zero the input's iterator is never opened.
		if (length == 0) {
			return InnerRowIterator.EMPTY;
		}
		AbstractDataSet inner = getInput(0);
		Iterator<Row> iter = inner.innerIterator();
		int index = 0;
		// The skip loop runs start times even when the input ends early, calling next only while
		// rows remain. For example, start 2 and length 3 over 10 rows yields the third to fifth
		// rows.
		while (index++ < start) {
			if (iter.hasNext()) {
				iter.next();
			}
		}
		return new InnerRowIterator() {
			private int index = 0;

			@Override
			public boolean _hasNext() {
				return index < length && iter.hasNext();
			}

			@Override
			public Row _next() {
				Row result = iter.next();
				index++;
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public final RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	public void realClose() {
	}
}
