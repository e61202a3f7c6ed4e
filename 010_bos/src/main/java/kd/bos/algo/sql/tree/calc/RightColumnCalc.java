/*
 * Reads the column at a fixed index from the second (right) row, returning null when that row is
 * absent; the left row is ignored.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class RightColumnCalc extends Calc {

    private int index;

    public RightColumnCalc(Expr expr, int index) {
        super(expr);
        this.index = index;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        return row2 == null ? null : row2.get(index);
    }

}
