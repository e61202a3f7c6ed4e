/*
 * Sums values through AggUtil.add, so nulls are skipped and the result type widens as needed.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

/**
 * Sum of the non-null values.
 */
class Aggregator_Sum extends Aggregator implements Serializable {

    private static final long serialVersionUID = 1L;

    Aggregator_Sum() {
        this(SUM);
    }

    Aggregator_Sum(String type) {
        super(type);
    }

    @Override
    public Object appendAggregator(final Object source, final Object source2) throws AlgoException {
        // Merging two partial sums is the same addition.
        return appendValue(source, source2);
    }

    @Override
    public Object getValue(final Object source) {
        return source;
    }

    @Override
    public boolean valueIsCompounded() {
        return false;
    }

    @Override
    public Object appendValue(final Object source, final Object value) throws AlgoException {
        // Null source with value 4 gives 4, and a non-number argument makes AggUtil.add throw
        // AlgoException.
        return AggUtil.add(source, value);
    }
}
