/*
 * Returns rows of an IteratorQueryDataSet sorted by the select feature's order-by info. The data
 * set is prepared lazily by init on the first next() or getMetaData() call. Preparation fills the
 * column-name index maps from the underlying JDBC result set and resolves each order-by item's
 * column index from them. It then builds the data set and applies the ordering. When the order-by
 * info asks to reset the select, the exposed metadata is cut down to the original select column
 * count.
 */
package kd.bos.xdb.mergeengine.orderby;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.orderby.ReduceOrderByColumnResultSetMetaData;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.mergeengine.resultset.IteratorQueryDataSet;

/**
 * 基于order by进行合并的MergeSet
 */
public class OrderByMergeSet extends AbstractMergeSet {
    private IteratorQueryDataSet iteratorQueryDataSet;

    /**
     * Set by init so that preparation runs only once; both next and getMetaData check it first.
     */
    private boolean prepare = false;

    /**
     * Assigned only when the select is reset; otherwise it stays null and getMetaData returns the
     * data set's own metadata.
     */
    private ResultSetMetaData md;

    public OrderByMergeSet(IteratorQueryDataSet iteratorQueryDataSet, SelectFeature selectFeature) throws SQLException {
        this.iteratorQueryDataSet = iteratorQueryDataSet;
        this.sf = selectFeature;
    }

    @Override
    public boolean next() throws SQLException {
        if (!prepare){
            init();
        }
        if (iteratorQueryDataSet.next()){
            return true;
        }
        return false;
    }

    private void init() throws SQLException {
        // 如果需要重置select,生成新的元数据
        if (sf.getOrderByInfo().isResetSelect()){
            md = new ReduceOrderByColumnResultSetMetaData(iteratorQueryDataSet.getMetaData(),
                    sf.getOrderByInfo().getOriginalSelectColumnCount());
        }
        // The name maps must be filled before flushOrderByItemIndex reads them to set the order-by
        // indexes, and build and orderBy run only after those indexes are set.
        flushMetaNameIndex(iteratorQueryDataSet.getExecutionLazyResultSet().getResultSet());
        sf.getOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap,colExprNameIndexMap);
        iteratorQueryDataSet.build();
        iteratorQueryDataSet.orderBy(sf.getOrderByInfo());
        prepare = true;
    }

    @Override
    public void close() throws SQLException {
        if (iteratorQueryDataSet!=null){
            iteratorQueryDataSet.close();
        }
    }

    @Override
    public <T> T get(int columnIndex, Class<T> tClass) throws SQLException {
        // The value is read by passing the zero-based index straight to the current row.
        return ObjectConverter.convert(iteratorQueryDataSet.getRow().get(columnIndex), tClass);
    }

    @Override
    public <T> T get(String columnLabel, Class<T> tClass) throws SQLException {
        // The map holds one-based positions for lower-cased labels, so a label mapped to 3 reads
        // row position 2.
        int columnIndex = colMetaNameIndexMap.get(columnLabel.toLowerCase());
        return get(columnIndex-1,tClass);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (!prepare){
            init();
        }
        if (sf.getOrderByInfo().isResetSelect()){
            return md;
        }
        return iteratorQueryDataSet.getMetaData();
    }
}
