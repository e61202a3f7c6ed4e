/*
 * Reads rows back from a cached data set named by id, optionally with a storage type. open must
 * run before hasNext or next because it creates the iterator, and close closes the cached data
 * set.
 */
package kd.bos.algox.datachannel.cacheadapter;

import java.util.Iterator;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algox.datachannel.ChannelInput;

class CacheAdapaterInput implements ChannelInput {
    private CachedDataSet dataSet;
    private Iterator<Row> iter;
    private String id;
    
    public CacheAdapaterInput(String id) {
        this.id = id;
        dataSet = new CachedDataSetImpl(id);
    }
    
    public CacheAdapaterInput(String id, String storageType) {
        this.id = id;
        dataSet = new CachedDataSetImpl(id, storageType);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void open() {
        // Iterates from row 0 up to the row count read at open time, covering every row cached at
        // that point.
        this.iter = dataSet.iterator(0, dataSet.getRowCount());
    }

    @Override
    public boolean hasNext() {
        return iter.hasNext();
    }

    @Override
    public Row next() {
        return iter.next();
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
