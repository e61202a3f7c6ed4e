/*
 * Supplies a merged, comparator-ordered iteration over several row sources; each iterator() call
 * builds a fresh MergeIterator, rethrowing its IOException as AlgoException.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

public class MergeIterable implements Iterable<Row> {

    private Comparator<Row> comparator;
    private List<Iterable<Row>> iterables;
    private boolean autoClose;

    public MergeIterable(List<Iterable<Row>> list, Comparator<Row> comparator,
                         boolean autoClose) {
        this.iterables = list;
        this.comparator = comparator;
        this.autoClose = autoClose;
    }

    @Override
    public Iterator<Row> iterator() {
        try {
            return new MergeIterator(iterables, comparator, autoClose);
        } catch (IOException e) {
            throw new AlgoException(e);
        }
    }

    /**
     * Does nothing; sources are closed by the merge itself when autoClose is set and a source is
     * AutoCloseable.
     */
    public void close() {
    }

}
