/*
 * Common contract of the holder queues: append a holder.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import kd.bos.algo.dataset.store.mm.StoreUnitHolder;

public interface StoreUnitHolderLinkedQueue {

    void add(StoreUnitHolder holder);
}
