/*
 * Reduces its input per group of equal group-field values, or over all rows when no groups are
 * given, with a function that pushes output through a Collector instead of returning an iterator.
 * Each call appends into a fresh DataSetBuilder wrapped by DataSetBuilderCollector, so a group's
 * output is fully built before any of its rows are returned. With group fields the input is sorted
 * first, and GroupSplit cuts the sorted rows into runs of equal keys. The current row and previous
 * key are shared across GroupIterator instances.
 */
package kd.bos.algo.dataset.reduce;

import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.groupby.GroupbyInfo;
import kd.bos.algo.util.ArrayKey;

public class ReduceGroupWithCollectDataSet  extends AbstractDataSet  {
	private ReduceGroupFunctionWithCollector fun;
	private RowMeta rowMeta;
	private String[] groups;
	private DataSet orderDataSet;
	
	public ReduceGroupWithCollectDataSet(AbstractDataSet dataSet, ReduceGroupFunctionWithCollector fun) {
		super("ReduceGroup", dataSet);
		this.fun = fun;
		rowMeta = fun.getResultRowMeta();
	}
	
	public ReduceGroupWithCollectDataSet(AbstractDataSet dataSet, GroupbyInfo info, ReduceGroupFunctionWithCollector fun) {
		super("ReduceGroup", dataSet);
		this.fun = fun;
		this.groups = info.getGroups();
		rowMeta = fun.getResultRowMeta();
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet inner = getInput(0);
		Iterator<Row> iter = inner.innerIterator();
		if (groups == null) {
			// Ungrouped, the function consumes the whole input, and its collected rows are built
			// into one data set before iteration starts.
			DataSetBuilder builder = Algo.create("reduceGroupWithCollect").createDataSetBuilder(rowMeta);
			DataSetBuilderCollector myCollector = new DataSetBuilderCollector(builder);
			fun.reduce(iter, myCollector);
			return InnerRowIterator.wrapper(builder.build().iterator());
		}
		orderDataSet = inner.orderBy(groups);
		Iterator<Row> result = new ReduceIterator();
		return InnerRowIterator.wrapper(result);
	}

	@Override
	public void realClose() {
		if(orderDataSet != null) {
			orderDataSet.close();
		}
	}
	
	class ReduceIterator implements Iterator<Row>{
		GroupSplit groupSplit;
		private Iterator<Row> funIter;
		private boolean eof = false;
		public ReduceIterator() {
			groupSplit = new GroupSplit();
		}
		
		@Override
		public boolean hasNext() {
			if (eof) {
				return false;
			}
			if (funIter == null) {
				initFunIter();
				if (funIter == null) {
					eof = true;
					return false;
				}
			}
			// Groups whose function collects nothing are skipped until output appears or the input
			// is exhausted.
			while (!funIter.hasNext() && (orderDataSet.hasNext() || !groupSplit.currentRowIsNull())) {
				initFunIter();
				if (funIter == null) {
					eof = true;
					return false;
				}
			}
			return funIter.hasNext();
		}

		@Override
		public Row next() {
			return funIter.next();
		}

		private void initFunIter() {
			Iterator<Row> iter = groupSplit.nextGroup();
			if (iter == null) {
				funIter = null;
				eof = true;
			} else {
				DataSetBuilder builder = Algo.create("reduceGroupWithCollect").createDataSetBuilder(rowMeta);
				DataSetBuilderCollector myCollector = new DataSetBuilderCollector(builder);
				fun.reduce(iter, myCollector);
				while (iter.hasNext()) {
					iter.next();
				}
				// The built DataSet serves as the row iterator for this group's output; an empty
				// result makes hasNext move on to the next group.
				funIter = myCollector.getResultDataSet();
			}
		}
	}
	
	class GroupSplit {
		private ArrayKey preKey = null;
		private ArrayKey currentKey = null;
		private Row currentRow;
		
		Iterator<Row> nextGroup() {
			// A null result means there is no held-over row and no unread sorted row, which ends
			// the iteration.
			if ((currentRow == null) && !orderDataSet.hasNext()) {
				return null;
			}
			GroupIterator ret = new GroupIterator();
			return ret;
		}
		
		public boolean currentRowIsNull() {
			return currentRow == null;
		}

		class GroupIterator implements Iterator<Row> {
			/**
			 * Once a key change is seen, ended keeps hasNext false on later calls. Otherwise the
			 * held-over first row of the next group would make hasNext return true again, letting
			 * the draining loop or the function read into the next group.
			 */
			private boolean ended = false;

			private GroupIterator() {
			}

			@Override
			public boolean hasNext() {
				if (ended) {
					return false;
				}
				if (currentRow != null) {
					return true;
				}
				if (orderDataSet.hasNext()) {
					currentRow = orderDataSet.next();
					currentKey = toKey(currentRow);
					if (preKey == null) {
						return true;
					} else {
						ended = !preKey.equals(currentKey);
						return !ended;
					}
				} else {
					currentRow = null;
					currentKey = null;
					return false;
				}
			}

			@Override
			public Row next() {
				Row ret = currentRow;
				currentRow = null;
				// Rows the function does not read are skipped before the next group starts.
				preKey = currentKey;
				currentKey = null;
				return ret;
			}
			
			private ArrayKey toKey(Row row) {
				Object[] keys = new Object[groups.length];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = row.get(groups[i]);
				}
				return new ArrayKey(keys);
			}
		}
	}
}
