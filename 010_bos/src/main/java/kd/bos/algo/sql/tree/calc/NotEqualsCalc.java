/*
 * Evaluates both children and negates AlgoUtil.equal on their values, so the result is true
 * exactly when EqualsCalc on the same operands gives false.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

public final class NotEqualsCalc extends Calc {
   
    private Calc calc1,calc2;
    public NotEqualsCalc(Expr expr, Calc calc1,Calc calc2) {
       super(expr);
       this.calc1 = calc1;
       this.calc2 = calc2;
    }
    
    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        Object right = calc2.execute(row1, row2);
        
        return !AlgoUtil.equal(left,right);
    }

}
