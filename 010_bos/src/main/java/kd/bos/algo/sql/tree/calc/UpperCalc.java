/*
 * Upper-cases the child's String result for a row with String.toUpperCase, which uses the default
 * locale, and passes null through unchanged.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class UpperCalc extends Calc {
    private Calc child;

    public UpperCalc(Expr expr, Calc child) {
        super(expr);
        this.child = child;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        String value = (String) child.execute(row1, row2);
        if (value == null) return null;
        return value.toUpperCase();
    }
}
