/*
 * Implements the >= comparison: evaluates both children on the row pair, orders null below every
 * value but equal to itself, then compares according to the class of the left value, which can be
 * a number, a string or a date.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

public final class GTECalc extends Calc {

    private Calc calc1, calc2;

    public GTECalc(Expr expr, Calc calc1, Calc calc2) {
        super(expr);
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        Object right = calc2.execute(row1, row2);

        // null >= null and x >= null are true, while null >= x is false.
        if (left == null && right == null) {
            return Boolean.TRUE;
        } else if (left == null) {
            return Boolean.FALSE;
        } else if (right == null) {
            return Boolean.TRUE;
        }

        // A Number left with a non-Number right skips this branch and, being neither String nor
        // Date, ends in the exception below.
        if (left instanceof Number && right instanceof Number) {
            return AlgoUtil.compareNumber((Number) left, (Number) right) >= 0;
        } else if (left instanceof String) {
            return ((String) left).compareTo(right.toString()) >= 0;
        } else if (left instanceof java.util.Date) {
            java.util.Date d2 = ExplicitCheck.checkDate(right,
                    left.toString() + "Date >= %s, right expr should Date, but " + right.getClass() + " found.", expr);
            return ((java.util.Date) left).compareTo(d2) >= 0;
        } else {
            throw wrapException(">= only support Number, String, Date, Timestamp, but " + left.getClass() + " found.");
        }

    }

}
