/*
 * Computes an average by keeping a running sum and count in an AvgValue, so partial results from
 * separate passes merge exactly before the division happens in getValue. appendValue skips null
 * values, so they neither add to the sum nor to the count. The state is mutated in place and
 * returned, and valueIsCompounded reports it as compound.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_Avg extends Aggregator implements Serializable {

    private static final long serialVersionUID = 6784599139989453176L;


    Aggregator_Avg() {
        super(AVG);
    }

    @Override
    public Object appendAggregator(final Object source, final Object source2) throws AlgoException {
        // When the left side is empty, the right state is copied into a new AvgValue, so later
        // in-place merges never alter source2.
        if (source == null) {
            if (source2 == null) {
                return null;
            }
            final AvgValue value2 = (AvgValue) source2;
            final AvgValue value = new AvgValue(value2.getValue(), value2.getCount());
            return value;
        }
        // Merges into source in place and returns it; the sums are added and the counts added.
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
        // Anything other than an AvgValue, such as null for an empty group, is returned unchanged.
        if (source instanceof AvgValue) {
            return ((AvgValue) source).getAvgValue();
        }
        return source;
    }

    @Override
    public Object appendValue(final Object source, final Object value) throws AlgoException {
        // A null value leaves the state untouched, so it is not counted in the average.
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
        // An AvgValue passed as a value is treated as a pre-aggregated partial: e.g. a state of
        // sum 10, count 2 plus a value of sum 5, count 1 gives sum 15, count 3.
        if (value instanceof AvgValue) {
            s.setValue(AggUtil.add(s.getValue(), ((AvgValue) value).getValue()));
            s.incCount(((AvgValue) value).getCount());
        } else {
            // A raw value adds one to the count: e.g. sum 10, count 2 plus 4 gives sum 14, count
            // 3.
            s.setValue(AggUtil.add(s.getValue(), value));
            s.incCount(1);
        }
        return s;
    }

    @Override
    public boolean valueIsCompounded() {
        return true;
    }

}
