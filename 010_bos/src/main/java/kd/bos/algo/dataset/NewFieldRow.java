/*
 * Adds one computed field at newIndex to an inner row; every other index reads through to the
 * inner row at the same index. The size comes from the row meta.
 */
package kd.bos.algo.dataset;

import java.util.function.Supplier;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * An inner row plus one computed field at newIndex; the value is computed once, when first read.
 */
public class NewFieldRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Row innerRow;
    private final int newIndex;
    /**
     * Not serialized: after deserialization the row keeps any value already computed, and if the
     * field was never read it reads null.
     */
    private transient Supplier<Object> supplier;
    private Object value;

    public NewFieldRow(RowMeta rowMeta, Row innerRow, int newIndex, Supplier<Object> supplier) {
        this.rowMeta = rowMeta;
        this.innerRow = innerRow;
        this.newIndex = newIndex;
        this.supplier = supplier;
    }

    @Override
    public int size() {
        return rowMeta.getFieldCount();
    }

    @Override
    public Object get(int index) {
        if (index == newIndex) {
            if (supplier != null) {
                // The first read of newIndex runs the supplier and drops it, so later reads return
                // the stored value, even null, without calling the supplier again.
                value = supplier.get();
                supplier = null;
            }
            return value;
        }
        return innerRow.get(index);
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
