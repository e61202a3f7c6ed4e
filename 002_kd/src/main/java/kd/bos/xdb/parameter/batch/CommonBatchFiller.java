/*
 * Adds rows of parameters to a PreparedStatement batch, calling addBatch once per row. For each
 * placeholder it picks a ParameterFiller through the inherited getFiller or setExpand and caches
 * that filler for later rows. The first row fixes the expected placeholder count N and fills the
 * cache. Each later row must reach the same count, or an SQLException reports the row number and
 * its values. With expand on, one value may bind several placeholders, so placeholder indexes
 * follow what setExpand returns rather than array positions.
 */
package kd.bos.xdb.parameter.batch;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.parameter.CommonParameterFiller;
import kd.bos.xdb.parameter.ParameterFiller;
import kd.bos.xdb.util.Pair;

/**
 * 批量填充器
 */
public class CommonBatchFiller extends CommonParameterFiller implements AbstractBatchFiller {
    /**
     * Chosen once per instance; it decides whether every row goes through set or through
     * setExpand.
     */
    private final boolean expand;
    private final PreparedStatement ps;

    /**
     * Holds the filler per placeholder at index minus one. A slot stays null while every row so
     * far had null there.
     */
    private ParameterFiller[] setterCache;
    /**
     * Stays -1 until the first row sets it; every later row is measured against it.
     */
    private int N = -1;

    /**
     * Counts rows across all fill calls, a failing row included. It appears only in error
     * messages.
     */
    private int row = 0;

    public CommonBatchFiller(boolean expand, PreparedStatement ps) {
        this.expand = expand;
        this.ps = ps;
    }

    @Override
    public void fill(Object[] params) throws SQLException {
        if (expand) {
            setExpand(params);
        } else {
            set(params);
        }
    }

    /**
     * An empty list binds nothing and adds no batch entries.
     */
    @Override
    public void fill(List<Object[]> paramsList) throws SQLException {
        if (expand) {
            for (Object[] params : paramsList) {
                setExpand(params);
            }
        } else {
            for (Object[] params : paramsList) {
                set(params);
            }
        }
    }

    private void set(Object[] params) throws SQLException {
        ++row;
        // The first row sets N from its array length and allocates the cache; later rows of
        // another length fail before anything is bound.
        if (setterCache == null) {
            N = params.length;
            setterCache = new ParameterFiller[N];
        } else if (N != params.length) {
            throw new SQLException(
                    "Parameter incorrect @row" + row + ", expert length=" + N + " actual=" + params.length + ": " + Arrays.deepToString(
                            params));
        }
        for (int i = 0; i < N; ++i) {
            Object value = params[i];
            // A null binds as Types.NULL and leaves the cache slot alone, so a column that starts
            // null takes its filler from its first non-null value.
            if (value == null) {
                ps.setNull(i + 1, Types.NULL);
            } else {
                ParameterFiller setter = setterCache[i];
                // The cached filler is reused for later rows even when a later value has a
                // different class.
                if (setter == null) {
                    setter = setterCache[i] = getFiller(value.getClass());
                }
                setter.doFill(ps, value, i + 1, Types.OTHER);
            }
        }
        // The batch is only built here; running it is left to the caller.
        ps.addBatch();
    }

    private void setExpand(Object[] params) throws SQLException {
        ++row;
        if (setterCache == null) {
            Map<Integer, ParameterFiller> setterMap = new HashMap<>(params.length);
            int i = 1;
            for (Object value : params) {
                if (value == null) {
                    ps.setNull(i++, Types.NULL);
                } else {
                    // The pair's key is the next free placeholder index, and its filler is stored
                    // under the start slot. Suppose a value starting at 1 fills three
                    // placeholders: i moves to 4.
                    Pair<Integer, ParameterFiller> setPair = this.setExpand(ps, value, i, null);
                    setterMap.put(i - 1, setPair.getValue());
                    i = setPair.getKey();
                }
            }
            // i is one past the last bound placeholder, so N counts placeholders rather than array
            // elements. Slots with no filler stay null.
            N = i - 1;
            setterCache = new ParameterFiller[N];
            for (i = 0; i < N; ++i) {
                setterCache[i] = setterMap.get(i);
            }
        } else {
            int i = 1;
            for (Object value : params) {
                if (value == null) {
                    ps.setNull(i++, Types.NULL);
                } else {
                    // A slot that was null in earlier rows gets the filler resolved now.
                    ParameterFiller setter = setterCache[i - 1];
                    Pair<Integer, ParameterFiller> setPair = this.setExpand(ps, value, i, setter);
                    if (setter == null) {
                        setterCache[i - 1] = setPair.getValue();
                    }
                    i = setPair.getKey();
                }
            }
            // The count is checked only after binding, so a mismatching row throws before addBatch
            // and never joins the batch.
            if (N != i - 1) {
                throw new SQLException("Parameter incorrect @row" + row + ", expert length=" + N + " actual=" + (i - 1) + ": "
                        + Arrays.deepToString(params));
            }
        }
        ps.addBatch();
    }
}
