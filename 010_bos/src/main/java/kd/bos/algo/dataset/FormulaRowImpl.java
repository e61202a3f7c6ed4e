/*
 * Row whose columns are all computed: column i is calcs[i] evaluated against the source row last
 * given to setRow, so one instance can be reused across source rows. No value is cached, so every
 * get evaluates again, and setRow must come before any read.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;

public class FormulaRowImpl extends AbstractRow {
    private static final long serialVersionUID = 4923771055723974903L;
    private RowMeta rowMeta;
    private Calc[] calcs;
    private Row row;

    public FormulaRowImpl(Calc[] calcs, RowMeta rowMeta) {
        this.calcs = calcs;
        this.rowMeta = rowMeta;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    @Override
    public Object get(int index) {
        return calcs[index].execute(row, null);
    }

    @Override
    public int size() {
        return this.rowMeta.getFieldCount();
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
