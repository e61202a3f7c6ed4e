/*
 * Exposes a CachedDataSet as a dataset. Its meta is the cache's, and each iterator reads rows from
 * 0 up to the cache's row count at the time of the call. Closing this dataset closes the cache
 * only when closeAlso was true.
 */
package kd.bos.algo.dataset.streamsource;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;

/**
 * All rows of a cached dataset; with closeAlso the cache is closed with this dataset.
 */
public class CachedDataSetDataSet extends AbstractDataSet {

    private final CachedDataSet cachedDataSet;

    private final boolean closeAlso;

    public CachedDataSetDataSet(Environment env, CachedDataSet cachedDataSet, boolean closeAlso) {
        super("CachedDataSet", env);
        this.cachedDataSet = cachedDataSet;
        this.closeAlso = closeAlso;
        this.rowMeta = cachedDataSet.getRowMeta();
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return cachedDataSet.getRowMeta();
    }

    @Override
    protected InnerRowIterator createIterator() {
        checkClosed();
        return InnerRowIterator.wrapper(cachedDataSet.iterator(0, cachedDataSet.getRowCount()));
    }

    @Override
    public void realClose() {
        // With closeAlso false, the caller still owns the cache and must close it.
        if (closeAlso) {
            cachedDataSet.close();
        }
    }
}
