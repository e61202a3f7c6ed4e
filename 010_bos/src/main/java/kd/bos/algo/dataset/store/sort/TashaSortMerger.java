/*
 * Collects rows into TashaSortBuffer instances. When one reports full, a task on SortThreadPools
 * writes it out as a spill run while writing goes on into a new buffer. A semaphore with
 * bufferNumber permits caps how many full buffers are being written at once. writeEof waits for
 * all those tasks, then getIterator merges the runs, first folding groups into new runs while
 * there are more than the merge threshold. Calls go in the order writeInput, writeEof,
 * getIterator, close.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;

/**
 * External merge sort. Rows fill a sort buffer of bufferSize rows; each full buffer is sorted and
 * spilled as a run on the sort pool, at most bufferNumber at a time. Reading merges the runs,
 * first in groups of the merge unit while they exceed the merge threshold.
 */
public class TashaSortMerger {

    private final RowMeta rowMeta;
    private final Comparator<Row> comparator;
    private final int bufferSize;
    /**
     * One permit per buffer being spilled: it is taken before the task starts and returned when
     * the task ends, whether or not the task fails.
     */
    private final Semaphore buffers;
    private final int bufferNumber;
    private final List<SpillWriter> runs = new ArrayList<>();
    private TashaSortBuffer current;
    private int rowCount;
    /**
     * Set by a spill task and read on the caller thread, hence volatile; a later failure
     * overwrites an earlier one.
     */
    private volatile Throwable error;
    private boolean eof;

    public TashaSortMerger(RowMeta rowMeta, OrderItem[] orderItems, int bufferNumber, int bufferSize) {
        this(rowMeta, new RowOrderComparator(rowMeta, orderItems), bufferNumber, bufferSize);
    }

    public TashaSortMerger(RowMeta rowMeta, Comparator<Row> comparator, int bufferNumber, int bufferSize) {
        this.rowMeta = rowMeta;
        this.comparator = comparator;
        // Sizes below 1 are raised to 1.
        this.bufferSize = Math.max(1, bufferSize);
        this.bufferNumber = Math.max(1, bufferNumber);
        this.buffers = new Semaphore(this.bufferNumber);
    }

    public void writeInput(Iterator<Row> iter) {
        if (eof) {
            throw new AlgoException("Can't write after eof.");
        }
        while (iter.hasNext()) {
            if (current == null) {
                current = new TashaSortBuffer(rowMeta, comparator, bufferSize);
            }
            Row row = iter.next();
            // A full buffer refuses the row; it is spilled and the row goes into a fresh buffer,
            // so no row is lost at the boundary.
            if (!current.addRow(row)) {
                spill(current);
                current = new TashaSortBuffer(rowMeta, comparator, bufferSize);
                current.addRow(row);
            }
            rowCount++;
        }
    }

    private void spill(TashaSortBuffer buffer) {
        // A failure in an earlier spill surfaces here, before more work is queued.
        checkError();
        try {
            // Blocks while bufferNumber spills are in flight, which bounds how many full buffers
            // are held at once.
            buffers.acquire();
        } catch (InterruptedException e) {
            throw new AlgoException(e);
        }
        SpillWriter run = SpillWriterFactory.createSpill(rowMeta);
        // The run is listed before its task starts, so runs keep the order in which the buffers
        // were filled.
        synchronized (runs) {
            runs.add(run);
        }
        SortThreadPools.execute(() -> {
            try {
                run.writeRowIter(buffer.iterator());
                run.writeEof();
            } catch (Throwable t) {
                error = t;
            } finally {
                // The buffer and its permit are released in every case, including when writing
                // fails.
                buffer.close();
                buffers.release();
            }
        });
    }

    private void checkError() {
        if (error != null) {
            throw new AlgoException(error);
        }
    }

    /**
     * Ends the input and waits until every run is written.
     */
    public void writeEof() throws InterruptedException {
        if (eof) {
            return;
        }
        eof = true;
        // The last partial buffer is spilled only when earlier runs exist; otherwise it stays in
        // current and getIterator reads it from memory.
        if (current != null && current.getRowCount() > 0 && !runs.isEmpty()) {
            spill(current);
            current = null;
        }
        // Taking every permit can only succeed once each spill task has returned its own; the
        // permits are given straight back.
        buffers.acquire(bufferNumber);
        buffers.release(bufferNumber);
        checkError();
    }

    public Iterator<Row> getIterator() {
        checkError();
        if (runs.isEmpty()) {
            // Nothing was spilled, so the rows come from the in-memory buffer, or there are none.
            return current == null ? java.util.Collections.<Row>emptyIterator() : current.iterator();
        }
        int threshold = Math.max(2, AlgoConfiguration.SORTMERGE_MERGE_THRESHOLD.getInt());
        int unit = Math.max(2, AlgoConfiguration.SORTMERGE_MERGE_UNIT.getInt());
        // Example: with threshold 10, unit 4 and 13 runs, the first 4 are merged into one run at
        // the end, leaving 10 runs; 10 is not above the threshold, so the final merge reads 10
        // runs.
        while (runs.size() > threshold) {
            List<SpillWriter> group = new ArrayList<>(runs.subList(0, unit));
            runs.subList(0, unit).clear();
            SpillWriter merged = SpillWriterFactory.createSpill(rowMeta);
            merged.writeRowIter(merge(group));
            merged.writeEof();
            // Source runs are closed once their rows are in the merged run.
            for (SpillWriter w : group) {
                w.close();
            }
            runs.add(merged);
        }
        return merge(runs);
    }

    private Iterator<Row> merge(List<SpillWriter> list) {
        try {
            // Each SpillWriter is passed to MergeIterator as an Iterable of rows, merged with this
            // comparator.
            return new MergeIterator(new ArrayList<Iterable<Row>>(list), comparator, false);
        } catch (java.io.IOException e) {
            throw new AlgoException(e);
        }
    }

    /**
     * Counts every row passed to writeInput, whether spilled or not.
     */
    public int getRowCount() {
        return rowCount;
    }

    public void close() {
        if (current != null) {
            current.close();
            current = null;
        }
        synchronized (runs) {
            for (SpillWriter run : runs) {
                run.close();
            }
            runs.clear();
        }
    }
}
