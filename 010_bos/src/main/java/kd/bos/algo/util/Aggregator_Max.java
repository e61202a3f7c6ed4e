/*
 * Keeps the greatest value seen. The subclass constructor reuses this logic under a different
 * aggregator type.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

/**
 * Greatest non-null value.
 */
class Aggregator_Max extends Aggregator implements Serializable {

    private static final long serialVersionUID = 1L;

    Aggregator_Max() {
        this(MAX);
    }

    /**
     * Lets subclasses such as the conditional form keep this comparison logic while reporting
     * their own type.
     */
    Aggregator_Max(String type) {
        super(type);
    }

    @Override
    public Object appendAggregator(final Object source, final Object source2) throws AlgoException {
        // Merging two partial maxima is the same comparison, so order does not matter except on
        // ties.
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
        if (source == null) {
            return value;
        }
        // Only a strictly greater value replaces the held one, so on ties the held instance stays:
        // held 5 with value 5 keeps the original object, while value 8 replaces it.
        return value != null && AggUtil.compare(value, source) > 0 ? value : source;
    }
}
