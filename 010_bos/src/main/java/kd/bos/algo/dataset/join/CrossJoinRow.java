/*
 * A joined row built from a left row and a right row. Positions below the number of left calcs
 * evaluate a left calc on the left row, and the rest evaluate the right calcs on the right row.
 * Values are computed on every read, and none are cached.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.sql.tree.calc.Calc;

/**
 * A row of a cross join: the left fields computed over the left row, then the right fields over
 * the right row.
 */
public class CrossJoinRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Calc[] leftCalcs;
    private final Calc[] rightCalcs;
    private final AbstractRow leftRow;
    private final AbstractRow rightRow;

    public CrossJoinRow(RowMeta rowMeta, Calc[] leftCalcs, Calc[] rightCalcs, AbstractRow leftRow, AbstractRow rightRow) {
        this.rowMeta = rowMeta;
        this.leftCalcs = leftCalcs;
        this.rightCalcs = rightCalcs;
        this.leftRow = leftRow;
        this.rightRow = rightRow;
    }

    @Override
    public int size() {
        // The size is the number of calcs, not the field count of either input row.
        return leftCalcs.length + rightCalcs.length;
    }

    @Override
    public Object get(int index) {
        if (index < leftCalcs.length) {
            return leftCalcs[index].execute(leftRow, null);
        }
        // With 2 left calcs and 3 right calcs, index 4 runs rightCalcs[2] on the right row.
        return rightCalcs[index - leftCalcs.length].execute(rightRow, null);
    }

    @Override
    public Object[] values() {
        return defaultConvertValues();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
