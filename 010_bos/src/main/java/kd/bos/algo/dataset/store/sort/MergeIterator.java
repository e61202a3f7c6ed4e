/*
 * Merges several row sources, each already sorted by the same comparator, into one sorted stream.
 * Each source is wrapped in a HeadStream holding its current row, and the heap orders streams by
 * that row, so the top holds the smallest head. next() returns the top head, advances that stream,
 * and then either drops it when exhausted or reorders the heap.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

public class MergeIterator implements java.util.Iterator<Row> {
    private final PartialOrderPriorityQueue<HeadStream> heap;
    private final Comparator<Row> comparator;

    public MergeIterator(List<Iterator<Row>> iterators, Comparator<Row> comparator)
            throws IOException {
        this.comparator = comparator;
        heap = new PartialOrderPriorityQueue<HeadStream>(new HeadStreamComparator(), iterators.size());
        for (Iterator<Row> iter : iterators) {
            // Each iterator is wrapped as an Iterable returning that same iterator; the lambda is
            // not AutoCloseable, so nothing is closed.
            heap.add(new HeadStream(() -> iter, true));
        }
    }

    public MergeIterator(List<Iterable<Row>> iterables, Comparator<Row> comparator,
                         boolean autoClose)
            throws IOException {
        this.comparator = comparator;
        heap = new PartialOrderPriorityQueue<HeadStream>(new HeadStreamComparator(), iterables.size());
        for (Iterable<Row> iterable : iterables) {
            heap.add(new HeadStream(iterable, autoClose));
        }
    }

    @Override
    public boolean hasNext() {
        return heap.size() > 0;
    }
    @Override
    public Row next() {
        if (heap.size() > 0) {
            HeadStream top = heap.peek();
            Row result = top.getHead();
            // The top stream's head has just changed, so if it still has rows adjustTop reorders
            // the heap; an exhausted stream is removed instead.
            if (!top.nextHead()) {
                heap.poll();
            } else {
                heap.adjustTop();
            }
            return result;
        }
        throw new NoSuchElementException();
    }

    /**
     * Wraps a Iterable as sorted stream
     */
    private static final class HeadStream {
        private final Iterable<Row> iterable;
        private final java.util.Iterator<Row> iterator;
        private Row head;
        private boolean autoClose;

        public HeadStream(Iterable<Row> iterable, boolean autoClose) throws IOException {
            this.iterable = iterable;
            this.iterator = iterable.iterator();
            this.autoClose = autoClose;
            // Every source must yield at least one row: an empty one fails construction with
            // IllegalStateException.
            if (!nextHead()) {
                throw new IllegalStateException();
            }
        }

        public Row getHead() {
            return head;
        }

        public boolean nextHead() {
            try {
                if (iterator.hasNext()) {
                    head = iterator.next();
                    return true;
                } else {
                    // Sources are closed only on exhaustion, and a failing close is ignored so the
                    // merge can finish.
                    if (autoClose && iterable instanceof AutoCloseable) {
                        try {
                            ((AutoCloseable) iterable).close();
                        } catch (Exception ignored) {
                        }
                    }
                    return false;
                }
            } catch (Throwable t) {
                // Any failure from the underlying iterator is rethrown as AlgoException.
                throw new AlgoException(t);
            }
        }
    }

    private final class HeadStreamComparator implements java.util.Comparator<HeadStream> {
        @Override
        public int compare(HeadStream o1, HeadStream o2) {
            return comparator.compare(o1.head, o2.head);
        }

    }
}
