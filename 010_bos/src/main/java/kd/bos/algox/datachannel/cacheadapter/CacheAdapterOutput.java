/*
 * Writes rows, whether whole data sets or single rows, into a cached data set through a builder.
 * open creates the builder with a cache hint, and both write overloads append to it. close builds
 * the cached data set and takes its cache id, which getId returns from then on.
 */
package kd.bos.algox.datachannel.cacheadapter;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelRowOutput;

public class CacheAdapterOutput implements ChannelDataSetOutput, ChannelRowOutput {
    private CachedDataSet.Builder builder;
    private String cacheId;
    private String storageType;

    public CacheAdapterOutput(String cacheId) {
        this.cacheId = cacheId;
    }
    
    public CacheAdapterOutput(String cacheId, String storageType) {
        this.cacheId = cacheId;
        this.storageType = storageType;
    }
    
    private CacheHint getCacheHint() {
        CacheHint hint = CacheHint.getDefault();
        hint.setCacheId(cacheId);
        // Pages hold 5000 rows and the row cap is Integer.MAX_VALUE. The storage type is set only
        // when one was given; otherwise the default hint's value stays.
        hint.setPageSize(5000);
        hint.setAllowMaxRows(Integer.MAX_VALUE);
        if (storageType != null)
            hint.setStorageType(storageType);
        return hint;
    }
    
    @Override
    public void open(RowMeta rowMeta) {
        builder = new CachedDataSetBuilder(rowMeta, getCacheHint());
    }

    @Override
    public void write(DataSet dataSet) {
        if (builder == null) {
            throw new AlgoException("Channel output must call open(RowMeta rowMeta) before write rows.");
        }
        
        for (Row row : dataSet) {
            builder.append(row);
        }
    }

    @Override
    public void close() {
        CachedDataSet cachedDataSet = builder.build();
        // The built data set's id replaces the one passed in, so getId may return a different id
        // before close than after it.
        cacheId = cachedDataSet.getCacheId();
    }

    @Override
    public String getId() {
        return cacheId;
    }
    
    @Override
    public void write(Row row) {
        builder.append(row);
    }

}
