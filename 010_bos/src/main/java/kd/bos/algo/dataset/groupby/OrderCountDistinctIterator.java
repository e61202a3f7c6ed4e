/*
 * Groups rows that arrive already ordered by group key and emits one GroupByRow for each run of
 * adjacent rows with equal keys. The constructor reads the first row. Each nextGroup call then
 * folds rows into the pending group until the key changes, returns the finished group, and uses
 * the row that broke the run to start the next group. The lastIter fields carry that pending group
 * between calls. A countdistinct column adds 1 when a row's distinct key differs from the previous
 * row's and 0 otherwise, so equal distinct values must be adjacent within a group.
 */
package kd.bos.algo.dataset.groupby;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;
import kd.bos.algo.util.Constants;

/**
 * 
 * 基于有序算法，支持countdistinct（有序算法）
 */
class OrderCountDistinctIterator extends InnerRowIterator {

	private Iterator<Row> iter;
	private Aggregator[] aggregators;
	private RowMeta targetRowMeta;
	/**
	 * Partial aggregate state of the pending group, one slot per aggregator; null after the last
	 * group is returned.
	 */
	private Object[] lastIterAggValues = null;
	/**
	 * Key of the pending group; null means no group is left, which is exactly what _hasNext
	 * reports.
	 */
	private ArrayKey lastIterGroupKeys = null;
	/**
	 * Distinct key of the previously aggregated row; cleared at every group boundary so the first
	 * row of a group always counts as 1.
	 */
	private String lastIterDistinctKey = null;
	private Calc[] groupCalcs;
	private Calc[] aggCalcs;
	private int aggLength;
	/**
	 * Input column indices whose values are joined into the countdistinct key.
	 */
	private int[] distinctFieldIndices;
	/**
	 * When set and group expressions exist, every row gets the key {"null"}, so all input
	 * collapses into one group.
	 */
	private boolean groupIsAllNulls;

 	/**
	 * @param aggregators
	 *            聚合函数
	 * @param distinctFieldIndices
	 * 			  countdistinct 参数在外部的索引
	 */
	public OrderCountDistinctIterator(Iterator<Row> iter, Calc[] groupCalcs, Calc[] aggCalcs, Aggregator[] aggregators, RowMeta targetRowMeta, int[] distinctFieldIndices, boolean groupIsAllNulls) {
		this.iter = iter;
		this.groupCalcs = groupCalcs;
		this.aggLength = aggregators.length;
		this.aggregators = aggregators;
		this.targetRowMeta = targetRowMeta;
		this.distinctFieldIndices = distinctFieldIndices;
		this.aggCalcs = aggCalcs;
		this.groupIsAllNulls = groupIsAllNulls;
		// Must run here so that _hasNext is correct before the first _next; an empty input leaves
		// the key null and the iterator yields nothing.
		firstIter();
	}

	@Override
	public boolean _hasNext() {
		if (lastIterGroupKeys != null) {
			return true;
		}
		return false;
	}

	@Override
	public Row _next() {
		if (lastIterGroupKeys != null) {
			return nextGroup();
		}
		return null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	public final void firstIter() {
		nextRow();
	}

	private void nextRow() {
		if (iter.hasNext()) {
			Row row = iter.next();
			ArrayKey gk = getGroupKey(row);
			lastIterGroupKeys = gk;
			Object[] aggValues = new Object[aggLength];
			aggValue(aggValues, row);
			lastIterAggValues = aggValues;
		}
	}

	private void aggValue(Object[] aggValues, Row row) {
		String countDistinctKey = getCountDistinctKey(row);
		for (int i = 0; i < aggLength; i++) {
			String name = this.aggregators[i].name;
			Object value;
			if ("countdistinct".equalsIgnoreCase(name)) {
				// The comparison is case-sensitive, so keys "A`" and "a`" count as two values.
				if (lastIterDistinctKey == null 
						|| (!lastIterDistinctKey.equals(countDistinctKey))) {
					// Rows with distinct keys "1`", "1`", "2`" feed 1, 0, 1 to the aggregator.
					value = Constants.ONE_LONG;
				} else {
					value = Constants.ZERO_LONG;
				}
			} else {
				value = this.aggCalcs[i].execute(row, null);
			}
			aggValues[i] = aggregators[i].appendValue(aggValues[i], value);
		}
		// Updated only after the loop, so every countdistinct column compares against the same
		// previous row.
		lastIterDistinctKey = countDistinctKey;
	}

	private ArrayKey getGroupKey(Row row) {
		ArrayKey gk;
		// Without group expressions every row has the same empty key, giving a single group.
		if (groupCalcs == null) {
			gk = new ArrayKey(new Object[0]);
		} else {
			if(groupIsAllNulls) {
				gk = new ArrayKey(new Object[] {"null"});
			} else {
				Object[] keys = new Object[groupCalcs.length];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = (this.groupCalcs[i].execute(row, null));
				}
				gk = new ArrayKey(keys);
			}
		}
		return gk;
	}
	
	private String getCountDistinctKey(Row row) {
		StringBuilder builder = new StringBuilder();
		for (int index : distinctFieldIndices) {
			// The trailing backtick separates fields: ("ab","c") gives "ab`c`" and ("a","bc")
			// gives "a`bc`", so the two stay distinct. A null value appends as "null".
			builder.append(getKey(row.get(index))).append("`");
		}
		return builder.toString();
	}
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Normalises values so equal values build equal keys: BigDecimal 1.50 and 1.5 both become
	 * "1.5", and dates are formatted to the second, so sub-second differences are ignored.
	 */
	private Object getKey(Object o) {
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).stripTrailingZeros().toPlainString();
		} else if (o instanceof Date) {
			return sdf.format((Date)o);
		} else if (o instanceof Timestamp) {
			return sdf.format((Timestamp)o);
		} else {
			return o;
		}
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
			ArrayKey gk = getGroupKey(row);
			// Same key: fold the row into the pending group and keep reading.
			if (gk.equals(lastIterGroupKeys)) {
				aggValue(lastIterAggValues, row);
				continue;
			}
			Row targetRow = makeTargetRow(lastIterGroupKeys, lastIterAggValues);
			Object[] aggValues = new Object[aggLength];
			// Reset before aggValue so that the new group's first row counts as distinct.
			lastIterDistinctKey = null;
			aggValue(aggValues, row);
			lastIterGroupKeys = gk;
			lastIterAggValues = aggValues;
			return targetRow;
		}
		// Input exhausted: emit the last group and clear all state so that _hasNext turns false.
		Row targetRow = makeTargetRow(lastIterGroupKeys, lastIterAggValues);
		lastIterGroupKeys = null;
		lastIterAggValues = null;
		lastIterDistinctKey = null;
		return targetRow;
	}

	private Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
		return new GroupByRow(targetRowMeta, groupKeys, aggValues, aggregators);
	}

}
