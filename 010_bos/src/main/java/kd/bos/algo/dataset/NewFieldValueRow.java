/*
 * Adds one fixed value at newIndex to an inner row. The size comes from the row meta, and every
 * other index reads the inner row at the same index.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * An inner row plus one constant field at newIndex.
 */
public class NewFieldValueRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Row innerRow;
    private final int newIndex;
    private final Object value;

    public NewFieldValueRow(RowMeta rowMeta, Row innerRow, int newIndex, Object value) {
        this.rowMeta = rowMeta;
        this.innerRow = innerRow;
        this.newIndex = newIndex;
        this.value = value;
    }

    @Override
    public int size() {
        return rowMeta.getFieldCount();
    }

    @Override
    public Object get(int index) {
        // newIndex shadows the inner field at that index: with newIndex 2, get(2) returns value
        // and get(3) still reads inner field 3.
        return index == newIndex ? value : innerRow.get(index);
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
