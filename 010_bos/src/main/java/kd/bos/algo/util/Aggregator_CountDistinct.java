/*
 * Adds up partial distinct counts held as Long values, so appending a value and merging two
 * partials are the same operation. A null on either side yields the other side unchanged.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_CountDistinct extends Aggregator implements Serializable {

    Aggregator_CountDistinct() {
        super(COUNTDISTINCT);
    }


    @Override
    public Object appendValue(Object source, Object value2) throws AlgoException {
        if (source == null) {
            return value2;
        }
        if (value2 == null) {
            return source;
        }
        // Both sides must be Long; e.g. 2L and 3L give 5L.
        return (Long) value2 + (Long) source;
    }

    @Override
    public Object appendAggregator(Object source, Object source2) throws AlgoException {
        return appendValue(source, source2);
    }

    @Override
    public Object getValue(Object source) throws AlgoException {
        return source;
    }

    @Override
    public boolean valueIsCompounded() {
        return false;
    }
}
