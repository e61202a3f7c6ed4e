/*
 * A dataset named "Copy" that reads rows from the given store under the given row meta. Each
 * iteration runs checkClosed and then starts again from the store's row iterator. Closing it frees
 * nothing of its own.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.env.Environment;

/**
 * A dataset over a copy of another dataset's store.
 */
public class CopiedDataSet extends AbstractDataSet {

    public CopiedDataSet(Environment env, RowMeta rowMeta, Store store) {
        super("Copy", env, store);
        // Assigned after super, so it overwrites whatever the base constructor left in the
        // inherited field; createTargetRowMeta then returns it.
        this.rowMeta = rowMeta;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        checkClosed();
        return InnerRowIterator.wrapper(store.getRowIterator());
    }

    @Override
    public void realClose() {
    }
}
