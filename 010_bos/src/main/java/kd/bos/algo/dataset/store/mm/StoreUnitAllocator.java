/*
 * Hands out row storage under a memory quota: holders that can move from memory to spill,
 * spill-only or memory-only holders, and map stores. stats reports usage as text.
 */
package kd.bos.algo.dataset.store.mm;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.HashMapStore;
import kd.bos.algo.dataset.store.MultiValueMapStore;

public interface StoreUnitAllocator {
    public StoreUnitHolder allocateTransferable(RowMeta rowMeta, boolean isStandalone);
    public StoreUnitHolder allocateSpillOnly(RowMeta rowMeta);
    public StoreUnitHolder allocateMemoryOnly(RowMeta rowMeta);
    public <K, V> HashMapStore<K, V> allocateHashMapStore(int fieldCount);
    public <K, V> MultiValueMapStore<K,V> allocateMultiValueMapStore(int fieldCount);

    String stats();
}
