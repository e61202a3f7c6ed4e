/*
 * Adapts a MergeSet to an Iterator of Object arrays, one value per column, as input for an Algo
 * DataSet.
 */
package kd.bos.xdb.merge.resultset.dataset;

import java.sql.SQLException;
import java.util.Iterator;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.resultset.MergeSet;

public final class MergSetIterator implements Iterator<Object[]> {
    private MergeSet ms;
    private final int count;

    public MergSetIterator(MergeSet ms) {
        this.ms = ms;
        try {
            this.count = ms.getMetaData().getColumnCount();
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public boolean hasNext() {
        try {
            // hasNext itself advances the MergeSet, so each hasNext must be followed by exactly
            // one next; two hasNext calls in a row skip a row.
            return ms.next();
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public Object[] next() {
        try {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                // MergeSet column indexes are 0-based here.
                values[i] = ms.get(i, Object.class);
            }
            return values;
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
