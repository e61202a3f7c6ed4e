/*
 * Logical OR over any number of children that stops at the first value ImplicitCast.toBoolean
 * treats as true. Later children are not evaluated, and an empty child list gives false.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ImplicitCast;
import kd.bos.algo.sql.tree.Expr;

public final class OrCalc extends Calc {

    private Calc[] children;

    public OrCalc(Expr expr, Calc[] calcs) {
        super(expr);
        this.children = calcs;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        for (int i = 0; i < children.length; i++) {
            if (ImplicitCast.toBoolean(children[i].execute(row1, row2))) {
                return true;
            }
        }
        return false;
    }

}
