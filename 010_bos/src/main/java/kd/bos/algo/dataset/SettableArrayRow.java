/*
 * A mutable row over an array: setValue writes in place and setValues swaps the whole array. The
 * one-argument constructor starts with as many nulls as the meta has fields.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

/**
 * A reusable row whose values are set in place.
 */
public class SettableArrayRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private Object[] values;

    public SettableArrayRow(RowMeta rowMeta) {
        this(rowMeta, new Object[rowMeta.getFieldCount()], false);
    }

    public SettableArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        this.rowMeta = rowMeta;
        this.values = copy ? values.clone() : values;
    }

    public void setValue(int index, Object value) {
        values[index] = value;
    }

    public void setValues(Object[] values) {
        // Takes the array without copying; size follows its length, even if that differs from the
        // meta's field count.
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
        // Returns a copy, so callers cannot write into the row's storage, unlike
        // PersistedRow.values.
        return values.clone();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
