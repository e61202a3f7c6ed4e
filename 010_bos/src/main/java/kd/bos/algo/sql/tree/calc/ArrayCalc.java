/*
 * Calc that gathers several child calcs into one array-valued result.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * Evaluates each child and returns the values as an Object[].
 */
public final class ArrayCalc extends Calc {

    private Calc[] calcs;

    public ArrayCalc(Expr expr, Calc[] calcs) {
        super(expr);
        this.calcs = calcs;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        // A new array is made on each call, so an earlier result is never overwritten; each child
        // gets both rows, and three child calcs give a three-element array.
        Object[] values = new Object[calcs.length];
        for (int i = 0; i < calcs.length; i++) {
            values[i] = calcs[i].execute(row1, row2);
        }
        return values;
    }
}
