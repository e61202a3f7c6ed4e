/*
 * Removes duplicate rows by sorting the input on all of its fields, then returning a row only when
 * its values differ from the row returned before it. The sorted data set is created in
 * createIterator and kept in a field so that realClose can close it.
 */
package kd.bos.algo.dataset.select;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.util.ArrayKey;

public class DistinctDataSet extends AbstractDataSet {
	private RowMeta rowMeta;
	private DataSet orderDataSet;

	public DistinctDataSet(AbstractDataSet dataSet) {
		super("Distinct", dataSet);
		this.rowMeta = dataSet.getRowMeta();
	}

	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	protected InnerRowIterator createIterator() {
		AbstractDataSet dataSet = getInput(0);
		// Sorting on every field puts equal rows next to each other, so comparing each row with
		// the one before it is enough to drop duplicates.
		orderDataSet = dataSet.orderBy(rowMeta.getFieldNames());
		return new MyIter(orderDataSet.iterator());
	}

	public void realClose() {
		if (orderDataSet != null)
			orderDataSet.close();
	}

	class MyIter extends InnerRowIterator {

		private Iterator<Row> iter;
		private Row nextRow;
		private boolean hasNexted = false;
		private boolean eof = false;
		private ArrayKey tempArrKey;

		public MyIter(Iterator<Row> iter) {
			this.iter = iter;
		}

		/**
		 * Advances at most once per _next call: hasNexted stops repeated _hasNext calls from
		 * skipping rows until _next has taken nextRow.
		 */
		public boolean _hasNext() {
			if (!hasNexted)
				doNext();
			return !eof;
		}

		public Row _next() {
			hasNexted = false;
			return nextRow;
		}

		private ArrayKey toKey(Row row) {
			Object[] keys = new Object[rowMeta.getFieldCount()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = row.get(i);
			}
			return new ArrayKey(keys);
		}

		private void doNext() {
			hasNexted = true;
			if (eof)
				return;
			while (true) {
				if (!iter.hasNext()) {
					eof = true;
					return;
				}

				Row row = iter.next();
				ArrayKey arrayKey = toKey(row);
				// Rows equal to the last returned key are skipped; for sorted values 1,1,2 the
				// loop returns 1 and then 2.
				if (!arrayKey.equals(tempArrKey)) {
					tempArrKey = arrayKey;
					nextRow = row;
					break;
				}
			}
		}
	}
}
