/*
 * Row that extends an inner row with computed columns: indexes up to innerIndex read the inner
 * row, and later indexes evaluate calcs against it.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

public class NewFieldsRow extends AbstractRow {
    private RowMeta rowMeta;
    private Row innerRow;
    private Calc[] calcs;
    private int innerIndex;

    public NewFieldsRow(RowMeta rowMeta, Row innerRow, int innerIndex, Calc[] calcs) {
        this.rowMeta = rowMeta;
        this.innerRow = innerRow;
        this.calcs = calcs;
        this.innerIndex = innerIndex;
    }

    @Override
    public int size() {
        return this.rowMeta.getFieldCount();
    }

    @Override
    public Object get(int index) {
        // Example: with innerIndex 2, indexes 0 to 2 come straight from the inner row, and index 4
        // maps to calcs[1].
        if (index > this.innerIndex) {
            return getNewValue(index - innerIndex - 1);
        }
        return this.innerRow.get(index);
    }

    private Object getNewValue(int index) {
        Calc calc = calcs[index];
        // A constant calc returns its value without being executed; every other calc is evaluated
        // again on each read.
        if (calc instanceof ConstantCalc) {
            return ((ConstantCalc) calc).getValue();
        }
        return calcs[index].execute(innerRow, null);
    }

    @Override
    public Object[] values() {
        return defaultConvertValues();
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

}
