/*
 * Counts non-null values for the conditional count with an Integer state, merging partial counts
 * through AggUtil.add. It behaves like the plain count aggregator.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_CountIf extends Aggregator implements Serializable {

    private static final long serialVersionUID = 5554422042298623735L;

    Aggregator_CountIf() {
        super(COUNTIF);
    }

    @Override
    public Object appendAggregator(final Object source, final Object source2) throws AlgoException {
        // An empty partial on either side returns the other side unchanged.
        if (source == null) {
            return source2;
        }
        if (source2 == null) {
            return source;
        }
        return AggUtil.add(source, source2);
    }

    @Override
    public Object getValue(final Object source) {
        return source;
    }

    @Override
    public Object appendValue(final Object source, final Object value2) throws AlgoException {
        // A null value is not counted; the first non-null value gives 1 and each further one adds
        // 1.
        if (value2 == null) {
            return source;
        }
        if (source == null) {
            return 1;
        }
        return ((Integer) source).intValue() + 1;
    }

    @Override
    public boolean valueIsCompounded() {
        return false;
    }
}
