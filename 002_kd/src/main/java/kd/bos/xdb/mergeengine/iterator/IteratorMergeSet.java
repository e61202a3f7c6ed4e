/*
 * Adapts an ExecutionLazyResultSet to the MergeSet interface. Cursor movement, closing and
 * metadata are forwarded to it, and each value is read from its current JDBC result set and
 * converted to the requested type by ObjectConverter. Nothing is buffered or reordered here.
 */
package kd.bos.xdb.mergeengine.iterator;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * 通过迭代器进行数据集合并
 */
public class IteratorMergeSet extends AbstractMergeSet {
    private ExecutionLazyResultSet executionLazyResultSet;

    public IteratorMergeSet(ExecutionLazyResultSet executionLazyResultSet) throws SQLException {
        this.executionLazyResultSet = executionLazyResultSet;
    }

    @Override
    public boolean next() throws SQLException {
        return executionLazyResultSet.next();
    }

    @Override
    public void close() throws SQLException {
        executionLazyResultSet.close();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> tClass) throws SQLException {
        // MergeSet column indexes are zero-based while JDBC columns start at 1, so index 0 reads
        // JDBC column 1.
        return ObjectConverter.convert(executionLazyResultSet.getResultSet().getObject(columnIndex+1), tClass);
    }

    @Override
    public <T> T get(String columnLabel, Class<T> tClass) throws SQLException {
        // The label is resolved by the JDBC result set itself, with no name map of our own.
        return ObjectConverter.convert(executionLazyResultSet.getResultSet().getObject(columnLabel), tClass);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return executionLazyResultSet.getResultSet().getMetaData();
    }
}
