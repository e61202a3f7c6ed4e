/*
 * Presents an existing row under another row meta and converts each value on read with that meta's
 * data type at the same index. The size still comes from the wrapped row. Both setters let one
 * instance be reused across rows.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class NewMetaRow extends AbstractRow {
    private RowMeta rowMeta;
    private Row row;

    public NewMetaRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public NewMetaRow(RowMeta rowMeta, Row row) {
        this.rowMeta = rowMeta;
        this.row = row;
    }

    @Override
    public int size() {
        return row.size();
    }

    @Override
    public Object get(int index) {
        return rowMeta.getDataType(index).convertValue(row.get(index));
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    @Override
    public Object[] values() {
        return defaultConvertValues();
    }

}
