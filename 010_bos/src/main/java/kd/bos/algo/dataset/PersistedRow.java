/*
 * A row backed by the array it is given. The size is the array length, and values returns that
 * same array, so writes through it show in the row.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

/**
 * A row that holds its own values array.
 */
public class PersistedRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final Object[] values;

    public PersistedRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
