/*
 * Wraps one storage unit so it can be swapped from memory to a spill unit while other threads use
 * it. Reads, writes, sort and close take the holder lock, and transfer swaps the unit under that
 * same lock. A failure during transfer is kept and rethrown by the next addRow or iterator call.
 * Listeners are told when a memory unit is released, whether by close or by transfer.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

public class StoreUnitHolder implements Iterable<Row> {
    private StoreUnit unit;
    private AlgoException error;
    private ArrayList<Listener> listeners = new ArrayList<>(2);
    private boolean closed;

    public StoreUnitHolder(StoreUnit unit) {
        this.unit = unit;
    }

    public synchronized boolean isMemory() {
        return unit instanceof MemUnit;
    }

    public synchronized boolean addRow(Row row) {
        checkErrorAndClosed();
        return unit.addRow(row);
    }

    @Override
    public synchronized Iterator<Row> iterator() {
        checkErrorAndClosed();
        return unit.iterator();
    }

    public synchronized int size() {
        return unit.size();
    }

    /**
     * Only the first call releases the unit; later calls do nothing.
     */
    public synchronized void close() {
        if (!closed) {
            closed = true;
            doClose(unit);
        }
    }

    private void doClose(StoreUnit unit){
        unit.release();
        if(unit.isMemory()){
            for (Listener listener : listeners) {
                listener.released();
            }
        }
    }

    /**
     * Set by the writer once no more rows will go into this holder; the holder queues skip
     * unfinished holders when picking one to spill.
     */
    private boolean addFinished=false;
    public void finishAdd() {
        addFinished=true;
    }
    public boolean isAddFinished() {
        return addFinished;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Copies the rows into a new spill unit under the lock, then releases the old memory unit and
     * notifies listeners outside the lock. It returns early, releasing nothing, if the unit is
     * already spilled or the holder is closed.
     */
    public void transfer() {
        StoreUnit old = unit;
        try {
            synchronized (this) {
                if(!unit.isMemory()) return;
                if(closed) return;
                unit=doSpill(unit);
            }
            old.release();
            for (Listener listener : listeners) {
                listener.released();
            }
        } catch (AlgoException e) {
            error=e;
        } catch (Exception e) {
            error=new AlgoException(e);
        }


    }

    private void checkErrorAndClosed() {
        if(error!=null){
            throw error;
        }
        if(closed) {
            throw new AlgoException("Store has been closed.");
        }
    }

    private StoreUnit doSpill(StoreUnit unit) {
        if(!unit.isMemory()) return unit;
        SpillUnit spillUnit = new SpillUnit(unit.rowMeta);
        Iterator<Row> iter = unit.iterator();
        while(iter.hasNext()){
            spillUnit.addRow(iter.next());
        }
        return spillUnit;
    }

    /**
     * Only memory units are sorted; a spilled unit is left as it is.
     */
    public synchronized void doSort(Comparator<Row> comparator) {
        checkErrorAndClosed();
        if(unit instanceof MemUnit){
            ((MemUnit) unit).doSort(comparator);
        }
    }

    public synchronized int getQuote() {
        return unit.getQuote();
    }

    public static interface Listener{
        void released();
    }
}
