/*
 * Adapts ExecutionLazyResultSet to an Iterator of row arrays so a DataSet can be built from it.
 * The column count is read once from the first result set's metadata, and reading it also triggers
 * the first batch load.
 */
package kd.bos.xdb.mergeengine.resultset;

import java.sql.SQLException;
import java.util.Iterator;

import kd.bos.xdb.exception.ExceptionUtil;

public class ExecutionLazyIterator implements Iterator<Object[]> {
    private ExecutionLazyResultSet executionLazyResultSet;
    private final int count;
    
    public ExecutionLazyIterator(ExecutionLazyResultSet executionLazyResultSet) throws SQLException {
        this.executionLazyResultSet = executionLazyResultSet;
        count = executionLazyResultSet.getResultSet().getMetaData().getColumnCount();
    }
    
    /**
     * Each call advances the underlying cursor, so every hasNext must be followed by exactly one
     * next, or a row is skipped.
     */
    @Override
    public boolean hasNext() {
        try {
            return executionLazyResultSet.next();
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
    
    @Override
    public Object[] next() {
        try {
            Object[] values = new Object[count];
            // JDBC columns are 1-based, hence i + 1. SQLException is rethrown wrapped because
            // Iterator methods cannot throw it.
            for (int i = 0; i < count; i++) {
                values[i] = executionLazyResultSet.getResultSet().getObject(i + 1);
            }
            return values;
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
    
}
