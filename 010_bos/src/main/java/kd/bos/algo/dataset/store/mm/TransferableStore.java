/*
 * Row store that writes into a chain of holders from the allocator and reads them back as one
 * concatenated iterator. It moves to a new holder whenever the current one rejects a row. The
 * quote of finished holders is summed, and once it reaches maxAllocateQuote, new holders are
 * spill-only. A non-standalone store registers with the thread context and is removed from it on
 * close.
 */
package kd.bos.algo.dataset.store.mm;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.AbstractStore;
import kd.bos.algo.env.ThreadContext;

class TransferableStore extends AbstractStore {
    private final StoreUnitAllocator allocator;
    private final boolean isStandalone;
    private ArrayList<StoreUnitHolder> holders = new ArrayList<>();
    private StoreUnitHolder current;
    private int size = 0;
    private final int maxAllocateQuote;
    private int allocatedQuote;

    public TransferableStore(StoreUnitAllocator allocator, int maxAllocateQuote, RowMeta rowMeta, boolean isStandalone) {
        super(rowMeta);
        this.maxAllocateQuote=maxAllocateQuote;
        this.isStandalone = isStandalone;
        if(!isStandalone) ThreadContext.getCurrent().addStore(this);
        this.allocator = allocator;
        allocateAdvance();
    }

    /**
     * Marks the current holder finished and adds its quote before choosing the next one. For
     * example, with maxAllocateQuote 4 and finished holders using 2 and 2, the third holder is
     * spill-only.
     */
    private void allocateAdvance() {
        if(current!=null){
            current.finishAdd();
            allocatedQuote+=current.getQuote();
        }
        if(allocatedQuote<maxAllocateQuote){
            current = allocator.allocateTransferable(rowMeta, isStandalone);
        }else{
            current=allocator.allocateSpillOnly(rowMeta);
        }
        holders.add(current);
    }

    @Override
    public Iterator<Row> getRowIterator0() {
        return Iterables.concat(holders).iterator();
    }

    @Override
    public void write(Iterator<Row> iter) {
        while(iter.hasNext()) write(iter.next());
    }

    @Override
    public void write(Row row) {
        // A rejected row is retried once on the fresh holder, so size counts each row once.
        if(!current.addRow(row)) {
            allocateAdvance();
            current.addRow(row);
        }
        size++;
    }

    @Override
    public void realClose() {
        ThreadContext.getCurrent().removeStore(this);
        if(holders!=null){
            for (StoreUnitHolder holder : holders) {
                holder.close();
            }
            holders=null;
        }
        current=null;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isStandalone() {
        return isStandalone;
    }

    @Override
    public boolean isCopyable() {
        return true;
    }
}
