/*
 * Collects up to maxSize rows in a sortable store, sorts them once on first iteration, and
 * iterates them in comparator order; reset empties it for reuse.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.Comparator;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.SortableStore;
import kd.bos.algo.dataset.store.StoreFactory;

public class TashaSortBuffer implements Iterable<Row> {

    private SortableStore store;
    private boolean sorted;
    private int maxSize;
    private RowMeta rowMeta;
    private Comparator<Row> comparator;

    public TashaSortBuffer(RowMeta rowMeta, Comparator<Row> comparator, int maxSize) {
        this.rowMeta = rowMeta;
        this.comparator = comparator;
        this.maxSize = maxSize;
        createStore();
    }


    private void createStore() {
        store = StoreFactory.createSortBufferStore(rowMeta, comparator);
    }

    public boolean addRow(Row row) {
        // A full buffer refuses the row and returns false, so the caller must drain or reset
        // before adding more; rows must be AbstractRow instances.
        if (store.size() < maxSize) {
            store.write(((AbstractRow) row).persist());
            return true;
        }
        return false;
    }

    @Override
    public Iterator<Row> iterator() {
        // Sorting happens only on the first iteration after filling or reset.
        if (!sorted) {
            doSort();
            sorted = true;
        }
        return store.getRowIterator();
    }

    public void doSort() {
        store.doSort();
        sorted = true;
    }


    public int getRowCount() {
        return store.size();
    }

    public void reset() {
        // The old store is closed and a new empty one is made, so the sorted flag is cleared too.
        store.close();
        createStore();
        sorted = false;
    }


    public void close() {
        if (store != null) {
            store.close();
        }
    }
}
