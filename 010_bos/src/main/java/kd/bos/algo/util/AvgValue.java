/*
 * Carries the running sum and count of an average so partial results can be merged, and divides
 * only when the value is read.
 */
package kd.bos.algo.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Running sum and count of an average.
 */
public class AvgValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Running sum, of whatever numeric type the additions produced; null until a value is set.
     */
    private Object value;

    /**
     * Number of values counted; callers add to it through incCount, including counts of merged
     * partials.
     */
    private long count;

    public AvgValue() {
    }

    public AvgValue(Object value, long count) {
        this.value = value;
        this.count = count;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public long getCount() {
        return count;
    }

    public void incCount(long n) {
        count += n;
    }

    /**
     * Sum divided by count, as a BigDecimal (the type AVG declares).
     */
    public Object getAvgValue() {
        // Null or zero count gives null, so an empty group never divides by zero.
        if (value == null || count == 0) {
            return null;
        }
        // DECIMAL128 bounds the quotient to 34 digits, so a sum of 1 over a count of 3 gives a
        // rounded result instead of an ArithmeticException. A sum of 10 over a count of 4 gives
        // 2.5.
        return AlgoUtil.toBigDecimal(value).divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
    }
}
