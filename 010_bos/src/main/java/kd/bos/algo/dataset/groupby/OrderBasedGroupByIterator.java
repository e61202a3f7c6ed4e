/*
 * Collapses a stream of rows into one row per run of equal group keys, so the input must already
 * be sorted or clustered by key. The constructor reads the first row into a pending group of key
 * plus running aggregate values. Each nextGroup call appends rows with that key and, at the first
 * different key, emits the pending group and starts a new one from that row. When input ends the
 * last group is emitted and the pending state cleared, which ends iteration.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

class OrderBasedGroupByIterator extends InnerRowIterator {
  private Iterator<Row> iter;
  protected Aggregator[] aggregators;
  protected boolean[] descs;
  protected RowMeta targetRowMeta;
  protected Calc[] groupCalcs;
  protected Calc[] aggCalcs;

  /**
   * Running values of the pending group; firstIterGroupKeys is its key, and null there means
   * nothing is left to emit.
   */
  private Object[] firstIterAggValues = null;
  private ArrayKey firstIterGroupKeys = null;

  public OrderBasedGroupByIterator(Iterator<Row> iter, Calc[] groupCalcs, Calc[] aggCalcs, Aggregator[] aggregators,
      RowMeta targetRowMeta) {
    this.iter = iter;
    this.groupCalcs = groupCalcs;
    this.aggCalcs = aggCalcs;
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
   * An empty input leaves the pending key null, so the iterator yields no rows.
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
    // With no group calcs every row gets ArrayKey.empty, so the whole input is one group.
    if (groupCalcs != null && groupCalcs.length > 0) {
      Object[] keys = new Object[groupCalcs.length];
      for (int i = 0; i < keys.length; i++) {
        keys[i] = groupCalcs[i].execute(row, null);
      }
      ArrayKey gk = new ArrayKey(keys);
      firstIterGroupKeys = gk;
    } else {
      firstIterGroupKeys = ArrayKey.empty;
    }

    Object[] aggValues = new Object[aggregators.length];
    for (int i = 0; i < aggregators.length; i++) {
      Object v = aggCalcs[i].execute(row, null);
      aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
    }
    firstIterAggValues = aggValues;
  }

  /**
   * Example with keys A, A, B: the constructor holds A with one row; the first call adds the
   * second A, meets B, emits A with two rows and holds B; the second call finds the input ended,
   * emits B and clears state.
   */
  public Row nextGroup() {
    if (!_hasNext()) {
      return null;
    }
    while (iter.hasNext()) {
      Row row = iter.next();
      ArrayKey gk;
      if (groupCalcs != null && groupCalcs.length > 0) {
        Object[] keys = new Object[groupCalcs.length];
        for (int i = 0; i < keys.length; i++) {
          keys[i] = groupCalcs[i].execute(row, null);
        }
        gk = new ArrayKey(keys);
      } else {
        gk = ArrayKey.empty;
      }

      // a new group key ends the current group
      if (!gk.equals(firstIterGroupKeys)) {
        Row targetRow = makeTargetRow(firstIterGroupKeys, firstIterAggValues);
        // The row with the new key starts fresh values, so nothing of it leaks into the emitted
        // group.
        Object[] aggValues = new Object[aggregators.length];
        for (int i = 0; i < aggregators.length; i++) {
          Object v = aggCalcs[i].execute(row, null);
          aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
        }
        firstIterGroupKeys = gk;
        firstIterAggValues = aggValues;
        return targetRow;
      } else {
        for (int i = 0; i < aggregators.length; i++) {
          Object v = aggCalcs[i].execute(row, null);
          firstIterAggValues[i] = aggregators[i].appendValue(firstIterAggValues[i], v);
        }
      }
    }

    // Input ended: emit the last pending group and clear it so _hasNext turns false.
    Row targetRow = makeTargetRow(firstIterGroupKeys, firstIterAggValues);
    firstIterGroupKeys = null;
    firstIterAggValues = null;
    return targetRow;
  }

  private Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
    return new GroupByRow(targetRowMeta, groupKeys, aggValues, aggregators);
  }
}
