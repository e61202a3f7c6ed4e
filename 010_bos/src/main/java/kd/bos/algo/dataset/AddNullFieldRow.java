/*
 * Widens a row to a longer field list without copying. The size comes from the row meta, and
 * indexes past the inner row's size read null.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * An inner row followed by fields that read as null.
 */
public class AddNullFieldRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Row innerRow;

    public AddNullFieldRow(RowMeta rowMeta, Row innerRow) {
        this.rowMeta = rowMeta;
        this.innerRow = innerRow;
    }

    @Override
    public int size() {
        return rowMeta.getFieldCount();
    }

    @Override
    public Object get(int index) {
        // With an inner row of 3 fields and a meta of 5, indexes 3 and 4 give null, and indexes 0
        // to 2 read through to the inner row.
        return index < innerRow.size() ? innerRow.get(index) : null;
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
