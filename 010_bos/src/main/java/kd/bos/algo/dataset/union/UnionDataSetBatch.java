/*
 * Chains the inner iterators of its inputs: the first dataset's rows, then each other one's in
 * argument order, with no duplicate removal. The constructor checks only field counts, not types
 * or names, and the output meta is always the first input's.
 */
package kd.bos.algo.dataset.union;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * All rows of the first dataset, then those of each other one in turn (UNION ALL). Every input
 * needs the same number of fields; the result has the first one's fields.
 */
public class UnionDataSetBatch extends AbstractDataSet {

    public UnionDataSetBatch(AbstractDataSet first, DataSet... others) {
        // The input list is built by a static helper, since no other statement can run before the
        // super call.
        super("Union", first.getEnvironment(), toList(first, others));
        this.rowMeta = first.getRowMeta();
        int n = rowMeta.getFieldCount();
        for (DataSet ds : others) {
            if (ds.getRowMeta().getFieldCount() != n) {
                // Example: a first input with 3 fields and another with 4 fail here, before any
                // row is read.
                throw new AlgoException("Union field count not match: %d and %d", n, ds.getRowMeta().getFieldCount());
            }
        }
    }

    private static List<AbstractDataSet> toList(AbstractDataSet first, DataSet... others) {
        List<AbstractDataSet> list = new ArrayList<>(others.length + 1);
        list.add(first);
        for (DataSet ds : others) {
            // Each other dataset is cast to AbstractDataSet; any other DataSet type fails with a
            // ClassCastException.
            list.add((AbstractDataSet) ds);
        }
        return list;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return getInput(0).getRowMeta();
    }

    @Override
    public InnerRowIterator createIterator() {
        checkClosed();
        final List<AbstractDataSet> inputs = getInputs();
        return new InnerRowIterator() {
            private int index = 0;
            // The first input's iterator is opened when this iterator is created; each later one
            // is opened only when the previous one runs dry.
            private Iterator<Row> current = inputs.get(0).innerIterator();

            @Override
            protected boolean _hasNext() {
                // Loops so that empty inputs are skipped: inputs with 2, 0 and 1 rows yield 3
                // rows.
                while (!current.hasNext()) {
                    if (++index >= inputs.size()) {
                        return false;
                    }
                    current = inputs.get(index).innerIterator();
                }
                return true;
            }

            @Override
            protected Row _next() {
                return current.next();
            }
        };
    }

    @Override
    public void realClose() {
    }
}
