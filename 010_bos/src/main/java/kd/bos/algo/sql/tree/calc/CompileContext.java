/*
 * Holds the row metadata that expression compilation binds column references against, one for the
 * current row and an optional second one.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowMeta;

/**
 * Row metadata a compile binds against: rowMeta for the current row, rowMeta2 for the second
 * (right or previous) row.
 */
public class CompileContext {

    public final RowMeta rowMeta;

    public final RowMeta rowMeta2;

    /**
     * One-row form: rowMeta2 stays null, so any code reading it must allow for null.
     */
    public CompileContext(RowMeta rowMeta) {
        this(rowMeta, null);
    }

    public CompileContext(RowMeta rowMeta, RowMeta rowMeta2) {
        this.rowMeta = rowMeta;
        this.rowMeta2 = rowMeta2;
    }
}
