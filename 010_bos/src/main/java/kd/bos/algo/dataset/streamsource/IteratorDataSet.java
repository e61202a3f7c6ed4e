/*
 * Wraps a caller's iterator of value arrays as a dataset with the given meta. Every createIterator
 * wraps the same iterator, so rows consumed by one reader are gone for the next.
 */
package kd.bos.algo.dataset.streamsource;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;

/**
 * Rows from an iterator of value arrays, read once.
 */
public class IteratorDataSet extends AbstractDataSet {

    private Iterator<Object[]> iterator;

    public IteratorDataSet(Environment env, Iterator<Object[]> iterator, RowMeta rowMeta) {
        super("Iterator", env);
        this.iterator = iterator;
        this.rowMeta = rowMeta;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        checkClosed();
        return InnerRowIterator.wrapperObjectArray(rowMeta, iterator);
    }

    @Override
    public void realClose() {
        // Only drops the reference; the caller's iterator is left untouched.
        iterator = null;
    }
}
