/*
 * Merges several DataSets, each already sorted by the order-by info, into one ordered cursor using
 * a priority queue keyed on each set's current row. init moves every set to its first row and
 * enqueues only the non-empty ones. After that, the first hasNext reports the head, and each later
 * call advances the set whose row was last returned and lets the queue reorder it.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.SQLException;
import java.util.PriorityQueue;
import java.util.Queue;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.mergeengine.orderby.comparable.DataSetComparable;

public class DataSetsOrderBy implements SetsOrderBy {

    private DataSet[] dataSets;
    protected Row currentRow;
    protected OrderByInfo orderByInfo;
    protected Queue<DataSetComparable> dataSetQueue;
    protected boolean isFirstNext;

    public DataSetsOrderBy(DataSet[] dataSets, OrderByInfo orderByInfo) {
        this.dataSets = dataSets;
        this.orderByInfo = orderByInfo;
        init();
    }

    private void init() {
        // An empty array fails here, because PriorityQueue needs an initial capacity of at least
        // 1.
        dataSetQueue = new PriorityQueue<>(dataSets.length);
        for (DataSet dataSet : dataSets) {
            DataSetComparable dataSetComparable = new DataSetComparable(dataSet, orderByInfo);
            if (dataSetComparable.next()) {
                dataSetQueue.offer(dataSetComparable);
            }
        }
        // dataSets为空时，currentRow为null
        currentRow = dataSetQueue.isEmpty() ? null : dataSetQueue.peek().getCurRow();
        isFirstNext = true;
    }

    @Override
    public boolean hasNext() throws SQLException {
        if (dataSetQueue.isEmpty()) {
            return false;
        }
        // init already positioned the head, so the first call must not advance it.
        if (isFirstNext) {
            isFirstNext = false;
            return true;
        }
        // 第一个dataset的curRow已经被打印过了，需要指向下一行，再重新排序
        DataSetComparable firstDataSet = dataSetQueue.poll();
        // A set with no more rows is dropped; otherwise it is re-offered so the queue re-sorts it
        // by its new row.
        if (firstDataSet.next()) {
            dataSetQueue.offer(firstDataSet);
        }
        if (dataSetQueue.isEmpty()) {
            return false;
        }
        // 指向有序后最小值
        currentRow = dataSetQueue.peek().getCurRow();
        return true;
    }

    @Override
    public Object[] next() throws SQLException {
        // currentRow is null when every input was empty, so callers must get true from hasNext
        // first.
        Object[] values = new Object[currentRow.size()];
        for (int i = 0; i < currentRow.size(); i++) {
            values[i] = currentRow.get(i);
        }
        return values;
    }

    @Override
    public Object get(int index) throws SQLException {
        return currentRow.get(index);
    }

    @Override
    public void close() throws SQLException {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
