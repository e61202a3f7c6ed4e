/*
 * Merges several Store row sources into one ordered stream. Each store is wrapped in a
 * StoreComparable built with the OrderByInfo, and a priority queue keeps the store with the first
 * current row at its head. hasNext advances the head store and re-queues it while it still has
 * rows, and currentRow mirrors the new head. next and get read currentRow, so hasNext must be
 * called before each of them.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.mergeengine.orderby.comparable.StoreComparable;

public class StoresOrderBy implements SetsOrderBy{
    private Store[] stores;
    protected Row currentRow;
    protected OrderByInfo orderByInfo;
    protected Queue<StoreComparable> storesQueue;
    protected boolean isFirstNext;
    
    public StoresOrderBy(Store[] stores, OrderByInfo orderByInfo) {
        this.stores = stores;
        this.orderByInfo = orderByInfo;
        init();
    }
    
    /**
     * Only stores that yield a first row enter the queue, so empty stores are dropped here.
     * currentRow is primed from the head, so the first hasNext does not need to advance anything.
     */
    private void init() {
        storesQueue = new PriorityQueue<>(stores.length);
        Arrays.stream(stores).forEach(store -> {
            StoreComparable storeComparable = new StoreComparable(store, orderByInfo);
            if (storeComparable.next()) {
                storesQueue.offer(storeComparable);
            }
        });
        currentRow = storesQueue.isEmpty() ? null : storesQueue.peek().getCurRow();
        isFirstNext = true;
    }
    
    @Override
    public boolean hasNext() throws SQLException {
        if (storesQueue.isEmpty()) {
            return false;
        }
        // The first call returns the row primed by init; advancing here would skip that row.
        if (isFirstNext) {
            isFirstNext = false;
            return true;
        }
        // Polling and re-offering after next re-sorts the store by its new row. For example, with
        // ascending heads 1 and 2, the store at 1 moves on to 4 and is re-queued, and the store at
        // 2 becomes the head.
        StoreComparable firstStore = storesQueue.poll();
        if (firstStore.next()) {
            storesQueue.offer(firstStore);
        }
        if (storesQueue.isEmpty()) {
            return false;
        }
        currentRow = storesQueue.peek().getCurRow();
        return true;
    }
    
    @Override
    public Object[] next() throws SQLException {
        // Copies the current row position by position, using the same 0-based positions that get
        // reads.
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
        Arrays.stream(stores).filter(Objects::nonNull).forEach(Store::close);
    }
    
    
}
