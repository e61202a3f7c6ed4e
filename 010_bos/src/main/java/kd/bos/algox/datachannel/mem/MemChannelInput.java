/*
 * Reads a memory channel by taking its entry out of MemDataSetCache on open, so each id can be
 * opened once and a second open throws. The entry is either a data set, used as it is, or a store
 * wrapped in a store data set. Rows, layout and close all pass through to that data set.
 */
package kd.bos.algox.datachannel.mem;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algox.datachannel.ChannelInput;

class MemChannelInput implements ChannelInput {
    private DataSet dataSet;
    private String id;
    
    public MemChannelInput(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void open() {
        Object value = MemDataSetCache.get(id, true);
        if (value == null) {
            throw new AlgoException("Can't get DataSet from cache, cacheId:" + id);
        }
        
        if (value instanceof DataSet) {
            dataSet = (DataSet)value;
        } else {
            Algo algo = Algo.create("algox.memcache");
            Store store = (Store)value;
            // A standalone store is added to the current thread context before wrapping, while
            // other stores are wrapped directly.
            if (store.isStandalone()) {
                ThreadContext.getCurrent().addStore(store);
            }
            dataSet = new StoreDataSet((Environment)algo, (Store)value);
        }
    }

    @Override
    public boolean hasNext() {
        return dataSet.hasNext();
    }

    @Override
    public Row next() {
        return dataSet.next();
    }

    @Override
    public void close() {
        dataSet.close();
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

}
