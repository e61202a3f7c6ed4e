/*
 * Runs a ReduceGroupFunction over its input, either once over all rows or once per group of rows
 * that share values in the group fields. For grouping it sorts the input by those fields.
 * GroupSplit then walks the sorted data set and hands out one GroupIterator per run of equal keys,
 * and ReduceIterator feeds each run to the function and streams the resulting rows. The sorted
 * data set, the held-over current row and the previous key are shared by these inner classes, so
 * groups must be read in order.
 */
package kd.bos.algo.dataset.reduce;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.groupby.GroupbyInfo;
import kd.bos.algo.util.ArrayKey;

public class ReduceGroupDataSet  extends AbstractDataSet  {
	private ReduceGroupFunction fun;
	private RowMeta rowMeta;
	private String[] groups;
	private DataSet orderDataSet;
	
	public ReduceGroupDataSet(AbstractDataSet dataSet, ReduceGroupFunction fun) {
		super("ReduceGroup", dataSet);
		this.fun = fun;
		// Without GroupbyInfo, groups stays null and the whole input is reduced as one group.
		rowMeta = fun.getResultRowMeta();
	}
	
	public ReduceGroupDataSet(AbstractDataSet dataSet, GroupbyInfo info, ReduceGroupFunction fun) {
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
			Iterator<Object[]> resultIter = fun.reduce(iter);
			return InnerRowIterator.wrapperObjectArray(rowMeta, resultIter);
		}
		// Sorting puts equal keys next to each other, which the run detection in GroupSplit relies
		// on; the sorted data set is closed in realClose.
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
			// A group may reduce to no rows, so further groups are tried until one yields output
			// or both the sorted rows and the held-over row are used up.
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
				funIter = InnerRowIterator.wrapperObjectArray(rowMeta, fun.reduce(iter));
			}
		}
	}
	
	class GroupSplit {
		private ArrayKey preKey = null;
		private ArrayKey currentKey = null;
		private Row currentRow;
		
		Iterator<Row> nextGroup() {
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

			private GroupIterator() {
			}

			@Override
			public boolean hasNext() {
				if (currentRow != null) {
					return true;
				}
				if (orderDataSet.hasNext()) {
					currentRow = orderDataSet.next();
					// Example with group field a and sorted values 1, 1, 2: the first row is
					// accepted because preKey is still null, and the second matches key 1. The
					// third differs, so hasNext returns false but keeps that row as the first of
					// the next group.
					currentKey = toKey(currentRow);
					if (preKey == null) {
						return true;
					} else {
						return preKey.equals(currentKey);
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
