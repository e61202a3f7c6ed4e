/*
 * Merges rows sorted by group key, each holding groupLength key columns followed by one
 * partial-aggregate column per aggregator. Adjacent rows with equal keys are combined through
 * appendAggregator, and one GroupByRow is emitted per key. The constructor loads the first row as
 * the pending group. Each nextGroup call extends that group until the key changes, returns it, and
 * starts the next group from the row that ended the run.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

/**
 * 
 * 基于有序算法
 */
class OrderGrouperIterator extends InnerRowIterator {

	private Iterator<Row> iter;
	protected Aggregator[] aggregators;
	protected boolean[] descs;
	protected RowMeta targetRowMeta;
	/**
	 * Combined partial state of the pending group; null once the input is used up.
	 */
	private Object[] firstIterAggValues = null;
	/**
	 * Key of the pending group; null means iteration is over.
	 */
	private ArrayKey firstIterGroupKeys = null;
	private int groupLength;
	private int aggLength;
 	/**
	 * @param groupLength
	 *            group字段数量
	 * @param aggregators
	 *            聚合函数
	 */
	public OrderGrouperIterator(Iterator<Row> iter, int groupLength, Aggregator[] aggregators, RowMeta targetRowMeta) {
		this.iter = iter;
		this.groupLength = groupLength;
		this.aggLength = aggregators.length;
		this.aggregators = aggregators;
		this.targetRowMeta = targetRowMeta;
		firstIter();
	}

	@Override
	public boolean _hasNext() {
		return firstIterGroupKeys != null;
	}

	@Override
	public Row _next() {
		return nextGroup();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns false on empty input and leaves the key null, so the iterator is empty.
	 */
	public final boolean firstIter() {
		if (!iter.hasNext()) {
			return false;
		}
		nextRow();
		return true;
	}

	private void nextRow() {
		Row row = iter.next();
		// The leading groupLength columns form the key.
		Object[] keys = new Object[groupLength];
		for(int i = 0; i < groupLength; i++) {
			keys[i] = row.get(i);
		}
		ArrayKey gk = new ArrayKey(keys);
		firstIterGroupKeys = gk;
		Object[] aggValues = new Object[aggLength];
		for(int i = 0; i < aggLength; i++) {
			// Aggregator i reads column groupLength + i; with two key columns and one aggregator,
			// the key is columns 0 and 1 and the partial value is column 2.
			Object v = row.get(groupLength + i);
			aggValues[i] = aggregators[i].appendAggregator(aggValues[i], v);
		}
		firstIterAggValues = aggValues;
	}

	public Row nextGroup() {
		if (!_hasNext()) {
			return null;
		}
		while (true) {
			if (!iter.hasNext()) {
				break;
			}
			
			Row row = iter.next();
			Object[] keys = new Object[groupLength];
			for(int i = 0; i < groupLength; i++) {
				keys[i] = row.get(i);
			}
			ArrayKey gk = new ArrayKey(keys);
			// Equal key: merge this row's partials into the pending group.
			if (gk.equals(firstIterGroupKeys)) {
				for(int i = 0; i < aggLength; i++) {
					Object v = row.get(groupLength + i);
					firstIterAggValues[i] = aggregators[i].appendAggregator(firstIterAggValues[i], v);
				}
				continue;
			}
			// Key changed: finish the pending group, then seed the next group from this row.
			Row targetRow = makeTargetRow(firstIterGroupKeys, firstIterAggValues);
			Object[] aggValues = new Object[aggLength];
			for(int i = 0; i < aggLength; i++) {
				Object v = row.get(groupLength + i);
				aggValues[i] = aggregators[i].appendAggregator(aggValues[i], v);
			}
			firstIterGroupKeys = gk;
			firstIterAggValues = aggValues;
			return targetRow;
		}
		// No rows left: emit the final group and clear the state.
		Row targetRow = makeTargetRow(firstIterGroupKeys, firstIterAggValues);
		firstIterGroupKeys = null;
		firstIterAggValues = null;
		return targetRow;
	}

	private Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
		return new GroupByRow(targetRowMeta, groupKeys, aggValues, aggregators);
	}

}
