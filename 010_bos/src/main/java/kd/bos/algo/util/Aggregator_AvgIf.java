/*
 * Computes the conditional average with the same sum-and-count AvgValue state as the plain
 * average, merging partial states by adding sums and counts. It differs only in appendValue, which
 * treats every non-null value as a single raw number and never unpacks an AvgValue passed as a
 * value.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_AvgIf extends Aggregator implements Serializable {


    private static final long serialVersionUID = 6784599139989453176L;

    Aggregator_AvgIf() {
        super(AVGIF);
    }

    @Override
    public Object appendAggregator(final Object source, final Object source2) throws AlgoException {
        // An empty left side yields a fresh copy of the right state, so later merges do not mutate
        // source2.
        if (source == null) {
            if (source2 == null) {
                return null;
            }
            final AvgValue value2 = (AvgValue) source2;
            final AvgValue value = new AvgValue(value2.getValue(), value2.getCount());
            return value;
        }
        // Adds the right sum and count into source in place and returns source.
        final AvgValue s1 = (AvgValue) source;
        final AvgValue s2 = (AvgValue) source2;
        if (s2 != null) {
            s1.setValue(AggUtil.add(s1.getValue(), s2.getValue()));
            s1.incCount(s2.getCount());
        }
        return source;

    }

    @Override
    public Object getValue(final Object source) {
        // Only an AvgValue state is divided out; null or other states pass through as they are.
        if (source instanceof AvgValue) {
            return ((AvgValue) source).getAvgValue();
        }
        return source;
    }

    @Override
    public Object appendValue(final Object source, final Object value) throws AlgoException {
        // Null values are skipped and so do not count toward the average.
        if (value == null) {
            return source;
        }
        AvgValue s = null;
        if (source == null) {
            s = new AvgValue();
        } else if (source instanceof AvgValue) {
            s = (AvgValue) source;
        } else {
            s = new AvgValue();
            s.setValue(source);
        }
        // Each value counts as one: e.g. sum 6, count 2 plus 3 gives sum 9, count 3.
        s.setValue(AggUtil.add(s.getValue(), value));
        s.incCount(1);

        return s;

    }

    @Override
    public boolean valueIsCompounded() {
        return true;
    }

}
