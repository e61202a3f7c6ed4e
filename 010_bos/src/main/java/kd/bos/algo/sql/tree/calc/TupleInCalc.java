/*
 * Tests whether a row's tuple is among a list of candidate tuples: child 0 yields the probed
 * Object[] and each later child yields one candidate. The candidates are evaluated once, on the
 * first call, into a hash set of InKey wrappers, and later calls only wrap the probe and look it
 * up.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;
import java.util.HashSet;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

public final class TupleInCalc extends Calc {
    private Calc[] children;
    private HashSet<Object> set;
    /**
     * Tuple width, taken from the child count of the probed expression; keys are compared on this
     * many positions.
     */
    private int size;
    private InKey cacheKey;

    public TupleInCalc(Expr expr, Calc[] children) {
        super(expr);
        this.children = children;
        this.size = expr.getChild(0).getChildrenCount();
        this.cacheKey = new InKey(size);
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object[] values = (Object[]) children[0].execute(row1, row2);
        // The set is built with the rows of the first call and kept for the life of this instance.
        if (set == null) {
            buildSet(row1, row2);
        }
        return set.contains(wrapKey(values));
    }

    private Object wrapKey(Object[] values) {
        // The same InKey object is refilled for every probe, instead of a new key being made for
        // each row.
        cacheKey.setValues(values);
        return cacheKey;
    }

    private void buildSet(RowFeature row1, RowFeature row2) {
        set = new HashSet<>();
        for (int i = 1; i < children.length; i++) {
            Object[] values = (Object[]) children[i].execute(row1, row2);
            set.add(makeKey(values));
        }
    }

    private Object makeKey(Object[] values) {
        return new InKey(values);
    }

    private class InKey {
        private Object[] array;
        private int hashCode;
        private boolean wongSize;

        InKey(int size) {
            array = new Object[size];
        }


        /**
         * A candidate whose length differs from size is flagged and never compares equal, so it
         * can never match.
         */
        InKey(Object[] values) {
            if (values.length != size) {
                wongSize = true;
            } else {
                wongSize = false;
                setValues(values);
            }
        }

        private void setValues(Object[] values) {
            array = new Object[size];
            // Numbers become BigDecimal and hash by their intValue, other values by hashCode,
            // added to a seed of 0x25 with weight 7, so (1, "a") gives 37 + 7*1 + 7*97 = 723.
            hashCode = 0x25;
            for (int i = 0; i < size; i++) {
                Object value = values[i];
                if (value instanceof Number) {
                    array[i] = AlgoUtil.toBigDecimal(value);
                    hashCode += 0x7 * ((BigDecimal) array[i]).intValue();
                } else {
                    array[i] = value;
                    hashCode += 0x7 * (value == null ? 0 : value.hashCode());
                }
            }
        }

        @Override
        public boolean equals(Object x) {
            return !wongSize && x != null && equalInKey((InKey) x);
        }

        private boolean equalInKey(InKey x) {
            if (x.wongSize) return false;
            for (int i = 0; i < size; i++) {
                if (!AlgoUtil.equal(array[i], x.array[i])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
