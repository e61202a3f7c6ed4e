/*
 * Turns a JDBC ResultSet into rows: _hasNext advances the cursor with rs.next, and _next builds a
 * persisted row from the cursor row's values at the current position. The short constructor reads
 * the meta from the result set. realClose closes the result set and forgets it, turning an
 * SQLException into an AlgoException.
 */
package kd.bos.algo.dataset.streamsource;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;

/**
 * Rows of a JDBC result set, each copied out as the cursor moves. The meta comes from the result
 * set unless given. Closing the dataset closes the result set.
 */
public class ResultSetDataSet extends AbstractDataSet {

    private ResultSet rs;

    public ResultSetDataSet(Environment env, ResultSet rs) {
        this(env, rs, RowMeta.fromResultSet(rs));
    }

    public ResultSetDataSet(Environment env, ResultSet rs, RowMeta rowMeta) {
        super("ResultSet", env);
        this.rs = rs;
        this.rowMeta = rowMeta;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        checkClosed();
        // One cursor row bound to rs serves every step; it is created before the first call to
        // rs.next.
        final AbstractRow cursor = (AbstractRow) RowFactory.createRow(rowMeta, rs);
        return new InnerRowIterator() {
            @Override
            protected boolean _hasNext() {
                try {
                    // Each hasNext call moves the cursor, so one hasNext must come before each
                    // next.
                    return rs.next();
                } catch (SQLException e) {
                    throw new AlgoException("ResultSet next error: " + e.getMessage(), e);
                }
            }

            @Override
            protected Row _next() {
                // Each step builds a new persisted row from cursor.values() instead of handing out
                // the cursor itself.
                return RowFactory.createPersistedRow(rowMeta, cursor.values(), false);
            }
        };
    }

    @Override
    public void realClose() {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                throw new AlgoException("ResultSet close error: " + e.getMessage(), e);
            }
            // Cleared after a successful close, so a second realClose does nothing.
            rs = null;
        }
    }
}
