/*
 * Reads the column at a fixed index from the first (left) row, returning null when that row is
 * absent; the right row is ignored.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class LeftColumnCalc extends Calc {

    private int index;

    public LeftColumnCalc(Expr expr, int index) {
        super(expr);
        this.index = index;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        return row1 == null ? null : row1.get(index);
    }

}
