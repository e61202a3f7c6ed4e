/*
 * Computes the % remainder of two numeric children, returning null if either of them is null.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

public final class RemainderCalc extends Calc {

    private Calc calc1, calc2;

    public RemainderCalc(Expr expr, Calc calc1, Calc calc2) {
        super(expr);
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {

        // The right operand is evaluated first, so a null divisor returns null without evaluating
        // the left child.
        Number right = ExplicitCheck.checkNumber(calc2.execute(row1, row2),
                "% only apply to number, but %s found ", expr);
        if (right == null) {
            return null;
        }

        Number left = ExplicitCheck.checkNumber(calc1.execute(row1, row2),
                "% only apply to number, but %s found ", expr);
        if (left == null) {
            return null;
        }

        // Pairs of the same class, Integer with Integer or Long with Long, use Java %: 7 % 3 gives
        // 1 and -7 % 3 gives -1, and a zero divisor throws ArithmeticException. Mixed classes,
        // such as Integer 7 with Long 3, go through BigDecimal and give 1 as a BigDecimal.
        if (left instanceof Integer) {
            if (right instanceof Integer) {
                return ((Integer) left).intValue() % ((Integer) right).intValue();
            } else {
                return AlgoUtil.toBigDecimal(left).remainder(AlgoUtil.toBigDecimal(right));
            }
        } else if (left instanceof Long) {
            if (right instanceof Long) {
                return ((Long) left) % ((Long) right);
            } else {
                return AlgoUtil.toBigDecimal(left).remainder(AlgoUtil.toBigDecimal(right));
            }
        } else if (left instanceof Double) {
            // A Double left reads the right value through its string form, so any numeric right
            // works and the result is a Double.
            return ((Double) left) % Double.parseDouble(right.toString());
        } else if (left instanceof BigDecimal) {
            return AlgoUtil.toBigDecimal(left).remainder(AlgoUtil.toBigDecimal(right));
        }
        else {
            // Left values of any other class, such as Float, throw here.
            throw wrapException("Remainder eval TODO");
        }
        


    }

}
