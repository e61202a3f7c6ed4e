/*
 * Concatenates the String result of the left child with the right child's value for one row, and
 * joins the right value through its toString.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * 加法计算
 *
 */
public final class StringAddCalc extends Calc {
    private Calc calc1;
    private Calc calc2;

    public StringAddCalc(Expr expr, Calc calc1, Calc calc2) {
        super(expr);
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        String left = (String) calc1.execute(row1, row2);
        Object right = calc2.execute(row1, row2);
        // A null side is dropped. "ab" with null gives "ab", and null with 5 gives the right value
        // 5, returned as it is.
        if (left == null && right == null) {
            return null;
        }
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left + right.toString();
    }
}
