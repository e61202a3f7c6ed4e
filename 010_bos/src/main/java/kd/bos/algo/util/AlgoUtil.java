/*
 * Compares and tests equality of values in a null-aware way, treating numbers of different boxed
 * types by value. compareValue and equal send two numbers to compareNumber, which compares
 * same-class numbers directly and otherwise widens both to a common type. Other Comparables use
 * their own compareTo, and nulls sort before every non-null value.
 */
package kd.bos.algo.util;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.algo.AlgoException;

public final class AlgoUtil {


    /**
     * Adds each element in array order; a null array throws NullPointerException.
     */
    public static <T> void addArray(Collection<T> col, T[] array) {
        for (T t : array) {
            col.add(t);
        }
    }

    /**
     * Null sorts first: compareNumber(null, 5) is -1 and compareNumber(null, null) is 0.
     */
    public static int compareNumber(Number n1, Number n2) {
        if (n1 == null && n2 == null) {
            return 0;
        }
        if (n1 == null) {
            return -1;
        }
        if (n2 == null) {
            return 1;
        }
        // Same class, such as two Longs, uses the class's own compareTo with no conversion.
        if (n1.getClass() == n2.getClass()) {
            return ((Comparable) n1).compareTo(n2);
        }
        return AlgoUtil.compareNumber0(n1, n2);

    }

    /**
     * Mixed classes are widened in the order BigDecimal, then Double or Float, then Long, Integer,
     * Short and Byte: e.g. Integer 3 against Long 5 uses Long.compare and gives -1. Two numbers
     * matching none of these classes raise AlgoException.
     */
    private final static int compareNumber0(Number n1, Number n2) {
        if (n1 instanceof BigDecimal || n2 instanceof BigDecimal) {
            return AlgoUtil.toBigDecimal(n1).compareTo(AlgoUtil.toBigDecimal(n2));
        }

        // Floating-point values are compared as BigDecimal; a Float goes through its string form,
        // so 0.1f compares as exactly 0.1.
        if (n1 instanceof Double || n2 instanceof Double || n1 instanceof Float || n2 instanceof Float) {
            return AlgoUtil.toBigDecimal(n1).compareTo(AlgoUtil.toBigDecimal(n2));
        }
        if (n1 instanceof Long || n2 instanceof Long) {
            return Long.compare(n1.longValue(), n2.longValue());
        }
        if (n1 instanceof Integer || n2 instanceof Integer) {
            return Integer.compare(n1.intValue(), n2.intValue());
        }
        if (n1 instanceof Short || n2 instanceof Short) {
            return Short.compare(n1.shortValue(), n2.shortValue());
        }
        if (n1 instanceof Byte || n2 instanceof Byte) {
            return Byte.compare(n1.byteValue(), n2.byteValue());
        }
        throw new AlgoException("Unsupported Number class:" + n1.getClass() + "," + n2.getClass());
    }


    /**
     * Converts through toString for anything that is not a BigDecimal, so the string "12.5"
     * converts while a non-numeric string throws NumberFormatException; null gives null.
     */
    public final static BigDecimal toBigDecimal(final Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal)
            return (BigDecimal) v;
        else {
            return new BigDecimal(v.toString());
        }
    }

    /**
     * A Double converts through BigDecimal.valueOf, which uses its shortest decimal string, so 0.1
     * becomes 0.1 rather than its full binary expansion. A null number reaches the last line and
     * throws NumberFormatException.
     */
    public final static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof Long) {
            return BigDecimal.valueOf((Long) n);
        }
        if (n instanceof Integer) {
            return BigDecimal.valueOf((Integer) n);
        }
        if (n instanceof Double) {
            return BigDecimal.valueOf((Double) n);
        }
        return new BigDecimal(String.valueOf(n));
    }


    public static int compareValue(Object a, Object b) {
        if (a == null && b == null)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;

        // Numbers are checked before Comparable so Integer 2 against Long 2 gives 0 instead of a
        // ClassCastException from compareTo.
        if (a instanceof Number && b instanceof Number) {
            return compareNumber((Number) a, (Number) b);
        }
        if (a instanceof Comparable && b instanceof Comparable) {
            return ((Comparable) a).compareTo((Comparable) b);
        }
        // Non-null values of which at least one is not Comparable cannot be ordered.
        throw new AlgoException("Values not comparable:" + a + " and " + b);
    }

    public static boolean equal(final Object a, final Object b) {
        if (a == null)
            return b == null;
        if (b == null)
            return false;

        // Equality goes through comparison, so Integer 1 equals Long 1 and BigDecimal 1.0 equals
        // 1.00, unlike Object.equals.
        if (a instanceof Number && b instanceof Number) {
            return compareNumber((Number) a, (Number) b) == 0;
        }
        if (a instanceof Comparable && b instanceof Comparable) {
            return ((Comparable) a).compareTo((Comparable<?>) b) == 0;
        }
        // Only values that are not both Comparable fall back to equals.
        return a.equals(b);
    }

    /**
     * Empty body; the argument is ignored.
     */
    public static void discard(Object value) {
    }

}
