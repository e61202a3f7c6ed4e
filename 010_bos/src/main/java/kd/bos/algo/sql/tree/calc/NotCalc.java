/*
 * Negates the child's Boolean value, treating null as false so that NOT null gives true; a
 * non-Boolean value fails the cast.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class NotCalc extends Calc {

    private Calc child;

    public NotCalc(Expr expr, Calc calc) {
        super(expr);
        this.child = calc;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        Boolean v = (Boolean) this.child.execute(row1, row2);
        if (v == null) {
            return Boolean.TRUE;
        }
        return !v;
    }

}
