/*
 * Negates a numeric value computed by a child expression, keeping the boxed type of the child's
 * result.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * -(exp); null stays null.
 */
public final class UnaryMinusCalc extends Calc {

    private Calc child;

    public UnaryMinusCalc(Expr expr, Calc child) {
        super(expr);
        this.child = child;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        // The child is evaluated against both rows, so it can refer to either.
        Object value = child.execute(row1, row2);
        if (value == null) {
            return null;
        }
        // Negating Integer.MIN_VALUE or Long.MIN_VALUE gives the same value back, because int and
        // long arithmetic wraps.
        if (value instanceof Integer) {
            return -((Integer) value).intValue();
        } else if (value instanceof Long) {
            return -((Long) value).longValue();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).negate();
        } else if (value instanceof Double) {
            return -((Double) value).doubleValue();
        } else if (value instanceof Float) {
            return -((Float) value).floatValue();
        }
        // Short, Byte and every other type fall through to here, so they fail rather than being
        // negated.
        throw wrapException("Number value required, but found " + value + " of " + value.getClass().getName());
    }
}
