/*
 * Sum and ordering helpers that the aggregators call when merging values, with nulls treated as
 * absent rather than as errors.
 */
package kd.bos.algo.util;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;

/**
 * Null-tolerant arithmetic and ordering for the aggregators.
 */
public final class AggUtil {

    private AggUtil() {
    }

    /**
     * A null side gives the other side. The wider type of the two decides the result type.
     */
    public static Object add(Object a, Object b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Both sides are non-null here, so getClass in the message cannot fail.
        if (!(a instanceof Number) || !(b instanceof Number)) {
            throw new AlgoException("Sum only support Number, but found " + a.getClass().getName() + "," + b.getClass().getName());
        }
        // Promotion goes from widest to narrowest, so BigDecimal wins over everything, then
        // floating point, then long, then int.
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return AlgoUtil.toBigDecimal(a).add(AlgoUtil.toBigDecimal(b));
        }
        // Float is summed as double too, so Float 1.5 plus Integer 2 gives Double 3.5.
        if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
            return ((Number) a).doubleValue() + ((Number) b).doubleValue();
        }
        // Integer 2 plus Long 3 gives Long 5; long overflow wraps silently.
        if (a instanceof Long || b instanceof Long) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        // Integer, Short and Byte all end here as an int sum, which also wraps on overflow.
        return ((Number) a).intValue() + ((Number) b).intValue();
    }

    /**
     * Nulls sort first.
     */
    public static int compare(Object a, Object b) {
        return AlgoUtil.compareValue(a, b);
    }
}
