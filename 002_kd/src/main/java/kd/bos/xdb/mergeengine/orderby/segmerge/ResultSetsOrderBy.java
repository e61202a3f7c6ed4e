/*
 * Merges several JDBC result sets, each already sorted by the order-by info, into one ordered
 * cursor using a priority queue keyed on each set's current row. init advances every set to its
 * first row and enqueues only the non-empty ones. The first hasNext then reports the head, and
 * each later call advances the set whose row was last returned and lets the queue reorder it.
 * Values are read directly from whichever set is at the head.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.PriorityQueue;
import java.util.Queue;

import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.mergeengine.orderby.comparable.ResultSetComparable;

public class ResultSetsOrderBy implements SetsOrderBy {

    private ResultSet[] resultSets;
    protected ResultSet currentResultSet;
    protected OrderByInfo orderByInfo;
    protected Queue<ResultSetComparable> resultSetQueue;
    protected boolean isFirstNext;
    /**
     * Taken from the first current set; next reads this many columns from whichever set is
     * current, so all inputs must share the same column count.
     */
    private int colCount;

    public ResultSetsOrderBy(ResultSet[] resultSets, OrderByInfo orderByInfo) throws SQLException {
        this.resultSets = resultSets;
        this.orderByInfo = orderByInfo;
        init();
    }

    private void init() throws SQLException {
        // An empty array fails here, because PriorityQueue needs an initial capacity of at least
        // 1.
        resultSetQueue = new PriorityQueue<>(resultSets.length);
        for (ResultSet resultSet : resultSets) {
            ResultSetComparable resultSetComparable = new ResultSetComparable(resultSet, orderByInfo);
            if (resultSetComparable.next()) {
                resultSetQueue.offer(resultSetComparable);
            }
        }
        // 没有数据时，currentResultSet不为null,需要根据其元信息填空结果集
        currentResultSet = resultSetQueue.isEmpty() ? resultSets[0] : resultSetQueue.peek().getResultSet();
        // With no rows at all, this still works because resultSets[0] supplies the metadata.
        colCount = currentResultSet.getMetaData().getColumnCount();
        isFirstNext = true;
    }

    @Override
    public boolean hasNext() throws SQLException {
        if (resultSetQueue.isEmpty()) {
            return false;
        }
        // init already positioned the head, so the first call must not advance it.
        if (isFirstNext) {
            isFirstNext = false;
            return true;
        }
        // 第一个resultSet的curRow已经被打印过了，需要指向下一行，再重新排序
        ResultSetComparable firstResultSet = resultSetQueue.poll();
        if (firstResultSet.next()) {
            resultSetQueue.offer(firstResultSet);
        }
        if (resultSetQueue.isEmpty()) {
            return false;
        }
        // 指向有序后最小值
        currentResultSet = resultSetQueue.peek().getResultSet();
        return true;
    }

    @Override
    public Object[] next() throws SQLException {
        Object[] values = new Object[colCount];
        for (int i = 0; i < colCount; i++) {
            values[i] = currentResultSet.getObject(i + 1);
        }
        return values;
    }

    @Override
    public Object get(int index) throws SQLException {
        // Zero-based index mapped to the 1-based JDBC column.
        return currentResultSet.getObject(index + 1);
    }

    @Override
    public void close() throws SQLException {
        for (ResultSet resultSet : resultSets) {
            // Already closed sets are skipped, so close can follow a partial cleanup.
            if (!resultSet.isClosed()) {
                resultSet.close();
            }
        }
    }
}
