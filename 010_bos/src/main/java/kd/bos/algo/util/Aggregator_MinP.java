/*
 * Keeps the pair with the smallest key, where each value is an Object[] whose element 0 is the
 * compared key and element 1 is the payload returned by getValue. Merging two partials uses the
 * same rule as appending a value.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_MinP extends Aggregator implements Serializable {

    private static final long serialVersionUID = -6428184578524974750L;


    Aggregator_MinP() {
        super(MINP);
    }

    @Override
    public Object appendAggregator(final Object source, final Object source2) throws AlgoException {
        return appendValue(source, source2);
    }

    @Override
    public Object getValue(final Object source) {
        final Object[] v1 = (Object[]) source;
        // Returns the payload, not the key; an empty state gives null.
        return v1 != null ? v1[1] : null;
    }

    @Override
    public Object appendValue(final Object value, final Object value2) throws AlgoException {
        // The first value becomes the state as it is.
        if (value == null) {
            return value2;
        }

        final Object[] v1 = (Object[]) value;
        final Object[] v2 = (Object[]) value2;
        // On a tie (compare returns 0) the existing pair is kept, so the earliest pair with the
        // minimum key wins.
        if (AggUtil.compare(v1[0], v2 == null ? null : v2[0]) > 0) {
            return value2;
        } else {
            return value;
        }

    }

    @Override
    public boolean valueIsCompounded() {
        return false;
    }

}
