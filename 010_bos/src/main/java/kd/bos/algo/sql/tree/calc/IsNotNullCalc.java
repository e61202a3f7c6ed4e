/*
 * Returns true when the child's value for the row pair is not null, and false otherwise.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class IsNotNullCalc extends Calc {
    private Calc child;
    public IsNotNullCalc(Expr expr,Calc child) {
        super(expr);
        this.child = child;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        return this.child.execute(row1, row2)!=null;
    }

}
