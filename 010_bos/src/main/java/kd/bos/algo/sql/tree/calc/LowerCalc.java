/*
 * Lower-cases the child's String value using the default locale and passes null through; a
 * non-String value fails the cast with a ClassCastException.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class LowerCalc extends Calc {

    private Calc child;

    public LowerCalc(Expr expr, Calc child) {
        super(expr);
        this.child = child;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        String value = (String) this.child.execute(row1, row2);
        if (value == null) {
            return null;
        } else {
            return value.toLowerCase();
        }
    }

}
