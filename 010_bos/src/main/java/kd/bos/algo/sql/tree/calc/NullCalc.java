/*
 * Constant null expression that returns null for every row pair and ignores both rows.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class NullCalc extends Calc {
    
    public NullCalc(Expr expr) {
        super(expr);
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        return null;
    }

}
