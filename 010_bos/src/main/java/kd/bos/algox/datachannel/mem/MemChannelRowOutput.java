/*
 * Writes rows one at a time to a memory channel. open creates a standalone store for the layout
 * and write appends to it. Only close puts the store into MemDataSetCache, so readers find nothing
 * under the id before close.
 */
package kd.bos.algox.datachannel.mem;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algox.datachannel.ChannelRowOutput;

public class MemChannelRowOutput implements ChannelRowOutput {
    private Store store;
    private String id;
    
    public MemChannelRowOutput(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void open(RowMeta rowMeta) {
        this.store = StoreFactory.createStandaloneDataSetBackStore(rowMeta);
    }

    @Override
    public void write(Row row) {
        store.write(row);
    }

    @Override
    public void close() {
        MemDataSetCache.put(id, store);
    }
}
