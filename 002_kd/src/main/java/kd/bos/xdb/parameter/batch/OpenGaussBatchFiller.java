/*
 * Builds a JDBC batch row by row, like the common batch filler, but takes filler lookup and value
 * expansion from the inherited OpenGaussParameterFiller. Each row's values are bound and then
 * added with addBatch. The filler chosen for each placeholder is cached on first sight. The first
 * row fixes N, the placeholder count. Any later row that binds a different number of placeholders
 * throws an SQLException naming its row number and contents.
 */
package kd.bos.xdb.parameter.batch;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.parameter.OpenGaussParameterFiller;
import kd.bos.xdb.parameter.ParameterFiller;
import kd.bos.xdb.util.Pair;

public class OpenGaussBatchFiller extends OpenGaussParameterFiller implements AbstractBatchFiller {
    /**
     * Fixed at construction; true routes every row through setExpand, false through set.
     */
    private final boolean expand;
    private final PreparedStatement ps;

    /**
     * Holds one cached filler per placeholder, at index minus one. It is null until the first row
     * and keeps null slots where only nulls have appeared.
     */
    private ParameterFiller[] setterCache;
    /**
     * Holds -1 until the first row fixes it.
     */
    private int N = -1;

    /**
     * Counts every row seen, failing ones included. It is used only to label errors.
     */
    private int row = 0;

    public OpenGaussBatchFiller(boolean expand, PreparedStatement ps) {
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
     * Rows are bound in list order; an empty list changes nothing.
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
        // Only the first row may set N; a later array of another length is rejected before any
        // value is bound.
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
            // Nulls are sent as Types.NULL without resolving a filler, so the cache slot is filled
            // by the first non-null value in that column.
            if (value == null) {
                ps.setNull(i + 1, Types.NULL);
            } else {
                ParameterFiller setter = setterCache[i];
                // Once set, a slot's filler serves all later rows regardless of their value
                // classes.
                if (setter == null) {
                    setter = setterCache[i] = getFiller(value.getClass());
                }
                setter.doFill(ps, value, i + 1, Types.OTHER);
            }
        }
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
                    // The returned key is where the next value starts. Suppose a value starts at
                    // index 2 and the key is 5: it filled placeholders 2 to 4.
                    Pair<Integer, ParameterFiller> setPair = this.setExpand(ps, value, i, null);
                    setterMap.put(i - 1, setPair.getValue());
                    i = setPair.getKey();
                }
            }
            // N becomes the number of placeholders bound, which exceeds the element count whenever
            // a value expanded.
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
                    // A slot left null by earlier rows is filled from this row's resolution.
                    ParameterFiller setter = setterCache[i - 1];
                    Pair<Integer, ParameterFiller> setPair = this.setExpand(ps, value, i, setter);
                    if (setter == null) {
                        setterCache[i - 1] = setPair.getValue();
                    }
                    i = setPair.getKey();
                }
            }
            // This is checked after binding, so a mismatching row throws before addBatch and is
            // not added to the batch.
            if (N != i - 1) {
                throw new SQLException("Parameter incorrect @row" + row + ", expert length=" + N + " actual=" + (i - 1) + ": "
                        + Arrays.deepToString(params));
            }
        }
        ps.addBatch();
    }
}
