/*
 * Subtracts the right child's value from the left child's for one row, using the widest numeric
 * type found on either side, and returns null if either side is null.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

/**
 * 减法计算
 *
 */
public final class SubstractCalc extends Calc {
    private Calc calc1;
    private Calc calc2;

    public SubstractCalc(Expr expr, Calc calc1, Calc calc2) {
        super(expr);
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        // When the left is null, the right child is not evaluated at all.
        if (left == null) {
            return null;
        }
        Object right = calc2.execute(row1, row2);
        if (right == null) {
            return null;
        }
        // Types are checked in the order BigDecimal, Double, Long, Integer. The first one found on
        // either side decides the result type.
        if (left instanceof BigDecimal || right instanceof BigDecimal) {
            return AlgoUtil.toBigDecimal(left).subtract(AlgoUtil.toBigDecimal(right));
        }
        if (left instanceof Double || right instanceof Double) {
            return ((Number) left).doubleValue() - ((Number) right).doubleValue();
        }
        if (left instanceof Long || right instanceof Long) {
            return ((Number) left).longValue() - ((Number) right).longValue();
        }
        if (left instanceof Integer || right instanceof Integer) {
            return ((Number) left).intValue() - ((Number) right).intValue();
        }
        // Reached when neither side is any of the four checked types, for example two Strings or
        // two Short values.
        throw new AlgoException("Substract only support Number.");
    }
}
