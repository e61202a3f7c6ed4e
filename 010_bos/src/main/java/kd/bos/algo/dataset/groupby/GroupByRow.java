/*
 * The result row of one group: the group key values first, then one entry per aggregator.
 * aggValues[j] is the state of aggregator j, and it is turned into a final value by getValue on
 * every read.
 */
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

/**
 * A result row of a group: the group key values, then each aggregator's value.
 */
public class GroupByRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final ArrayKey groupKeys;
    private final Object[] aggValues;
    private final Aggregator[] aggregators;

    public GroupByRow(RowMeta rowMeta, ArrayKey groupKeys, Object[] aggValues, Aggregator[] aggregators) {
        this.rowMeta = rowMeta;
        this.groupKeys = groupKeys;
        this.aggValues = aggValues;
        this.aggregators = aggregators;
    }

    @Override
    public int size() {
        // Two key values and three aggregators give size 5.
        return groupKeys.length() + aggValues.length;
    }

    @Override
    public Object get(int index) {
        int n = groupKeys.length();
        if (index < n) {
            return groupKeys.get(index);
        }
        // With 2 key values, index 3 asks aggregators[1] for the value of aggValues[1]; the result
        // is computed on each read, not stored.
        return aggregators[index - n].getValue(aggValues[index - n]);
    }

    @Override
    public Object[] values() {
        return defaultConvertValues();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
