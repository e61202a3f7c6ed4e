/*
 * Writes a whole data set to a memory channel. write copies it into a standalone store and puts
 * that store in MemDataSetCache under the channel id; open and close do nothing.
 */
package kd.bos.algox.datachannel.mem;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algox.datachannel.ChannelDataSetOutput;

public class MemChannelOutput implements ChannelDataSetOutput {
    private String cacheId;

    public MemChannelOutput(String cacheId) {
        this.cacheId = cacheId;
    }

    @Override
    public void open(RowMeta rowMeta) {
    }

    @Override
    public void write(DataSet dataSet) {
        Store store = StoreFactory.createStandaloneDataSetBackStore(dataSet.getRowMeta());
        store.write(dataSet);
        // A later write under the same id replaces the earlier entry.
        MemDataSetCache.put(cacheId, store);
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return cacheId;
    }

}
