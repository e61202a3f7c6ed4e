/*
 * Evaluates both child calcs against the same row pair and returns the Boolean result of
 * AlgoUtil.equal on the two values, so null handling and cross-type matching are left to
 * AlgoUtil.equal.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

public final class EqualsCalc extends Calc {
   
    private Calc calc1,calc2;
    public EqualsCalc(Expr expr, Calc calc1,Calc calc2) {
       super(expr);
       this.calc1 = calc1;
       this.calc2 = calc2;
    }
    
    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        Object right = calc2.execute(row1, row2);
        return AlgoUtil.equal(left, right);
    }

}
