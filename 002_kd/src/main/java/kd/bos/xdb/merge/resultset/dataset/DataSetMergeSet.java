/*
 * Exposes a MergeSet's rows through a DataSetRowSet, so grouping, distinct and ordering can be
 * applied to the loaded data before the rows are read back with next and get. Reads, metadata and
 * close go to the row set, and each value is converted to the requested type by ObjectConverter.
 */
package kd.bos.xdb.merge.resultset.dataset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;

/**
 * 基于DataSet的结果集实现。
 */
public final class DataSetMergeSet implements MergeSet {
    private DataSetRowSet dataSetRowSet;

    public DataSetMergeSet(MergeSet ms) {
        try {
            // A SQLException from reading the source metadata is rethrown unchecked through
            // ExceptionUtil.wrap, since the constructor declares none.
            this.dataSetRowSet = new DataSetRowSet(ms);
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public boolean next() throws SQLException {
        return dataSetRowSet.next();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        return ObjectConverter.convert(dataSetRowSet.getRow().get(columnIndex), type);
    }

    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // The name is lowercased to match the keys stored by DataSetRowSet, so the lookup ignores
        // case.
        int columnIndex = dataSetRowSet.getColumnIndexMap().get(columnName.toLowerCase());
        return get(columnIndex, type);
    }

    @Override
    public void close() throws SQLException {
        if (dataSetRowSet != null) {
            dataSetRowSet.close();
            dataSetRowSet = null;
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return dataSetRowSet.getMetaData();
    }

    public void groupBy(GroupByInfo gbi) {
        dataSetRowSet.groupBy(gbi);
    }

    public void distinct() {
        dataSetRowSet.distinct();
    }

    public void orderBy(OrderByInfo obi) {
        dataSetRowSet.orderBy(obi);
    }
}
