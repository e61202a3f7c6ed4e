/*
 * Wraps a collection of value arrays as a dataset with the given meta. Each iterator walks the
 * collection from the start through InnerRowIterator.wrapperObjectArray.
 */
package kd.bos.algo.dataset.streamsource;

import java.util.Collection;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;

/**
 * Rows from a collection of value arrays.
 */
public class CollectionDataSet extends AbstractDataSet {

    private Collection<Object[]> rows;

    public CollectionDataSet(Environment env, Collection<Object[]> rows, RowMeta rowMeta) {
        super("Collection", env);
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        checkClosed();
        return InnerRowIterator.wrapperObjectArray(rowMeta, rows.iterator());
    }

    @Override
    public void realClose() {
        // Drops the reference to the collection and leaves the collection itself as it is.
        rows = null;
    }
}
