/*
 * Merges the ordered results of many SQL statements into one sorted cursor and picks its strategy
 * by statement count during construction. Up to streamSize statements are read as streams and
 * merged straight from their result sets. Above that, statements are taken perSegSize at a time
 * and each batch is merged into a sorted Store. When the batches outnumber perStoreSize, a
 * background task combines them perStoreSize at a time while they are produced, and merge finishes
 * the reduction. next, get and close then delegate to the resulting setsOrderBy.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.orderby.ReduceOrderByColumnResultSetMetaData;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

public class OrderBySegMergeSet extends AbstractSegMergeSet {

    /**
     * Set at the end of init; next and getMetaData check it before using the merge state.
     */
    protected boolean prepare = false;

    public OrderBySegMergeSet(ExecutionLazyResultSet executionLazyResultSet, SelectFeature sf) throws SQLException {
        this.executionLazyResultSet = executionLazyResultSet;
        this.sf = sf;
        init();
    }

    protected final void init() throws SQLException {
        if (executionLazyResultSet.getSqlsLength() <= streamSize) {
            executionLazyResultSet.setStream(true);
        }
        if (sf.getOrderByInfo().isResetSelect()) {
            // The wrapped metadata reports only the original select column count; getMetaData
            // returns it whenever isResetSelect holds.
            md = new ReduceOrderByColumnResultSetMetaData(executionLazyResultSet.getResultSet().getMetaData(), sf.getOrderByInfo().getOriginalSelectColumnCount());
        }
        rowMeta = getRowMeta();
        // Column names and order-by item positions must be resolved before any merging cursor is
        // built, because its comparisons read them.
        flushMetaNameIndex(executionLazyResultSet.getResultSet());
        sf.getOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
        if (executionLazyResultSet.getSqlsLength() <= streamSize) {
            setsOrderBy = new ResultSetsOrderBy(executionLazyResultSet.getResultSetSet(), sf.getOrderByInfo());
        } else {
            // Ceiling of statements over perSegSize, e.g. 25 statements with perSegSize 10 give 2
            // + 1 = 3 segments.
            int segCnt = executionLazyResultSet.getSqlsLength() / perSegSize + (executionLazyResultSet.getSqlsLength() % perSegSize == 0 ? 0 : 1);
            // Example: 100 statements, perSegSize 10 and perStoreSize 4 give 10 segments, which
            // the task merges in groups of 4, 4 and 2 into 3 stores.
            if (segCnt > perStoreSize) {
                // 后台线程从队列中取出分段结果，每满perStoreSize个归并一次，遇到EOF_STORE结束
                Future<Store[]> future = SegMergeThreadPools.submit(() -> {
                    List<Store> retList = new ArrayList<>(segCnt / perStoreSize + (segCnt % perStoreSize == 0 ? 0 : 1));
                    List<Store> bufferList = new ArrayList<>(perStoreSize);
                    Store store;
                    int bufferCnt = 0;
                    while (true) {
                        while (true) {
                            try {
                                // Polls with a 10 ms timeout until a store arrives; an interrupt
                                // only restarts the wait, so the task returns solely on EOF_STORE,
                                // and every path that feeds the queue must end with it.
                                while ((store = storeQueue.poll(10, TimeUnit.MILLISECONDS)) == null) {
                                }
                            } catch (InterruptedException e) {
                                continue;
                            }

                            // Identity check against the shared sentinel; a partial group left in
                            // the buffer is merged before returning.
                            if (store == EOF_STORE) {
                                if (bufferList.size() > 0) {
                                    retList.add((new SegMergeStoreBuilder(new StoresOrderBy(bufferList.toArray(new Store[bufferList.size()]), sf.getOrderByInfo()), rowMeta, sf)).build());
                                    bufferList.clear();
                                    bufferCnt = 0;
                                }

                                return retList.toArray(new Store[retList.size()]);
                            }

                            ++bufferCnt;
                            bufferList.add(store);
                            // A full group of perStoreSize segment stores becomes one merged
                            // store, and the buffer starts over.
                            if (bufferCnt == perStoreSize) {
                                retList.add((new SegMergeStoreBuilder(new StoresOrderBy(bufferList.toArray(new Store[bufferList.size()]), sf.getOrderByInfo()), rowMeta, sf)).build());
                                bufferList.clear();
                                bufferCnt = 0;
                            }
                        }
                    }
                });
                int i;
                try {
                    for (i = 0; i < segCnt; ++i) {
                        // Each call takes the next perSegSize result sets; this thread builds the
                        // next segment store while the task merges earlier ones.
                        this.storeQueue.add(new SegMergeStoreBuilder(new ResultSetsOrderBy(executionLazyResultSet.getResultSetSet(perSegSize), sf.getOrderByInfo()), rowMeta, sf).build());
                    }
                } catch (Throwable t) {
                    // Lets the background task finish, then releases the stores it merged.
                    this.storeQueue.add(EOF_STORE);
                    try {
                        storesOrderBy(future.get()).close();
                    } catch (Exception ce) {
                        log.error("XDB OrderBySegMerge close error: " + ce.getMessage(), ce);
                    }
                    // The original failure is rethrown after cleanup; a failure during cleanup is
                    // only logged.
                    throw t;
                }

                // The sentinel lets the task flush its last partial group and return its merged
                // stores.
                this.storeQueue.add(EOF_STORE);
                try {
                    Store[] stores = future.get();
                    // The task's output can still exceed perStoreSize, so merge reduces it further
                    // before the final cursor is built.
                    this.setsOrderBy = new StoresOrderBy(this.merge(stores), sf.getOrderByInfo());
                } catch (Exception e) {
                    log.error("XDB OrderBySegMerge error: " + e.getMessage(), e);
                    throw ExceptionUtil.as(SQLException.class, e);
                }
            } else {
                // With at most perStoreSize segments, all segment stores go into one final cursor
                // and no background task is needed.
                Store[] stores = new Store[segCnt];
                for (int i = 0; i < segCnt; i++) {
                    stores[i] = new SegMergeStoreBuilder(new ResultSetsOrderBy(executionLazyResultSet.getResultSetSet(perSegSize), sf.getOrderByInfo()), rowMeta, sf).build();
                }
                setsOrderBy = new StoresOrderBy(stores, sf.getOrderByInfo());
            }
        }
        prepare = true;
    }

    @Override
    public SetsOrderBy storesOrderBy(Store[] stores) {
        return new StoresOrderBy(stores, sf.getOrderByInfo());
    }

    @Override
    public boolean next() throws SQLException {
        if (!prepare) {
            init();
        }
        if (setsOrderBy.hasNext()) {
            return true;
        }
        return false;
    }

    @Override
    public void close() throws SQLException {
        setsOrderBy.close();
        // Clearing only removes queued references; it does not close the stores.
        storeQueue.clear();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        return ObjectConverter.convert(setsOrderBy.get(columnIndex), type);
    }

    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // Same lookup as the base class: the map's 1-based position is shifted to the zero-based
        // index that setsOrderBy expects.
        int columnIndex = colMetaNameIndexMap.get(columnName.toLowerCase()).intValue();
        return get(columnIndex - 1, type);
    }

    /**
     * 获取元信息
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (!prepare) {
            init();
        }
        if (sf.getOrderByInfo().isResetSelect()) {
            // md is assigned in init under this same condition.
            return md;
        }
        return executionLazyResultSet.getResultSet().getMetaData();
    }
}
