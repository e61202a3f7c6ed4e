/*
 * Tests whether the first string child begins with the second, and gives false rather than null
 * when either value is null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.sql.tree.Expr;

public class StartsWithCalc extends Calc {
    
    private Calc calc1, calc2;

    public StartsWithCalc(Expr expr, Calc calc1, Calc calc2) {
        super(expr);
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        String left = ExplicitCheck.checkString(calc1.execute(row1, row2),
                "STARTSWITH argument should be String, but %s found.", expr);
        // A null left gives false before the prefix child is evaluated.
        if (left == null) {
            return Boolean.FALSE;
        }
        
        String right = ExplicitCheck.checkString(calc2.execute(row1, row2),
                "STARTSWITH argument should be String, but %s found.", expr);
        if (right == null) {
            return Boolean.FALSE;
        }
        
        // An empty prefix matches any non-null string.
        return left.startsWith(right);
    }
}
