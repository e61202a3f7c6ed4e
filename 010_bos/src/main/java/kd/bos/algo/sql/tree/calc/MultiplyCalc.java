/*
 * Multiplies two numeric children, returning null if either is null and computing in the widest
 * operand type, in the order BigDecimal, Double, Float, Long, then int.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;

public final class MultiplyCalc extends Calc {
    
    private Calc calc1,calc2;
    
    public MultiplyCalc(Expr expr,Calc calc1,Calc calc2) {
        super(expr);
        this.calc1 = calc1;
        this.calc2 = calc2;
    }
    
    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Number left = ExplicitCheck.checkNumber(calc1.execute(row1, row2), "* operator apply to number, but %s found.", expr);
        // A null left returns null before the right child is evaluated.
        if (left == null) {
            return null;
        }

        Number right = ExplicitCheck.checkNumber(calc2.execute(row1, row2), "* operator apply to number, but %s found.", expr);
        if (right == null) {
            return null;
        }
        
        // The widest type wins: Integer 3 times Long 4 takes the Long branch and gives 12L, and
        // Float times Double gives a Double.
        if(left instanceof BigDecimal || right instanceof BigDecimal) {
            return AlgoUtil.toBigDecimal(left).multiply(AlgoUtil.toBigDecimal(right));
        }
        else if(left instanceof Double || right instanceof Double) {
            return new Double(left.doubleValue()*right.doubleValue());
        }
        else if(left instanceof Float || right instanceof Float) {
            return new Float(left.floatValue()*right.floatValue());
        }
        else if(left instanceof Long || right instanceof Long){
            return left.longValue()*right.longValue();
        }
        else {
            // Any remaining Number classes land here and multiply in int arithmetic, where a
            // product past the int range wraps.
            return left.intValue()*right.intValue();
        }
    }

}
