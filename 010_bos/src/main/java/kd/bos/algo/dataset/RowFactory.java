/*
 * Builds rows. Array-based rows become PersistedRow, and the copy flag decides whether the array
 * is cloned first. The result-set form wraps the cursor instead of reading values up front.
 */
package kd.bos.algo.dataset;

import java.sql.ResultSet;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Builds rows over value arrays. With copy false the array is used as given.
 */
public class RowFactory {

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return createRow(rowMeta, values, false);
    }

    public static Row createRow(RowMeta rowMeta, Object[] values, boolean copy) {
        return createPersistedRow(rowMeta, values, copy);
    }

    /**
     * A row that reads the result set's current position on every get.
     */
    public static Row createRow(RowMeta rowMeta, ResultSet rs) {
        return new ResultSetRowImpl(rowMeta, rs);
    }

    public static Row createPersistedRow(RowMeta rowMeta, Object[] values, boolean copy) {
        // The clone is shallow: later writes to the caller's array do not reach the row, but
        // mutable elements are still shared.
        return new PersistedRow(rowMeta, copy ? values.clone() : values);
    }
}
