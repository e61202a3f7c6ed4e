/*
 * Implements IN: the first child gives the tested value and the remaining children give the
 * candidates. The candidates go into a hash set on the first call that has a non-null tested
 * value, and that set is reused for every later row. Collections and arrays are flattened one
 * level and null entries are dropped. Every value is wrapped in InKey so that numbers of different
 * classes match by numeric value.
 */
package kd.bos.algo.sql.tree.calc;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

public final class InCalc extends Calc {

    private Calc[] children;
    private HashSet<Object> set;
    /**
     * A single reusable probe key: each lookup overwrites its value, so no new InKey is allocated
     * per row.
     */
    private InKey cacheKey = new InKey(1);

    public InCalc(Expr expr, Calc[] children) {
        super(expr);
        this.children = children;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object value = this.children[0].execute(row1, row2);
        // A null tested value is never IN, and the method returns before the set is built.
        if (value == null) {
            return Boolean.FALSE;
        }

        // The set is filled from the rows of this first call only, and the candidate children are
        // not evaluated again for later rows.
        if (set == null) {
            buildSet(row1, row2);
        }

        return set.contains(wrapKey(value));
    }

    private Object wrapKey(Object value) {
        cacheKey.setValue(value);
        return cacheKey;
    }

    private void buildSet(RowFeature row1, RowFeature row2) {
        this.set = new HashSet<>();
        Object v = null;
        for (int i = 1; i < children.length; i++) {
            v = children[i].execute(row1, row2);
            if (v != null) {
                if (v instanceof Collection) {
                    for (Object child : (Collection<?>) v) {
                        if (child != null) {
                            set.add(makeKey(child));
                        }
                    }
                } else if (v.getClass().isArray()) {
                    int len = Array.getLength(v);
                    for (int ii = 0; ii < len; ii++) {
                        Object child = Array.get(v, ii);
                        if (child != null) {
                            set.add(makeKey(child));
                        }
                    }
                } else {
                    set.add(makeKey(v));
                }
            }
        }
    }

    private Object makeKey(Object value) {
        return new InKey(value);

    }

    private static class InKey {
        private Object value;
        private int hashCode;

        InKey(Object value) {
            setValue(value);
        }

        /**
         * Numbers are normalized to BigDecimal and hashed by their int part, so Integer 1, Long 1L
         * and 1.0 all hash to 1 and AlgoUtil.equal decides equality. Callers pass only non-null
         * values, which value.hashCode() needs.
         */
        private void setValue(Object value) {
            if (value instanceof Number) {
                this.value = AlgoUtil.toBigDecimal(value);
                this.hashCode = ((BigDecimal) this.value).intValue();
            } else {
                this.value = value;
                this.hashCode = value.hashCode();
            }

        }

        /**
         * The argument is cast without a type check, so x must be another InKey.
         */
        public boolean equals(Object x) {
            return x != null && AlgoUtil.equal(value, ((InKey) x).value);
        }

        public int hashCode() {
            return hashCode;
        }
    }

}
