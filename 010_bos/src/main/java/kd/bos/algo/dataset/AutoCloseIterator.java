/*
 * Adapts a plain row iterator to InnerRowIterator and stores the given closer, which the base
 * class closes once the rows run out.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

public class AutoCloseIterator extends InnerRowIterator {

    private Iterator<Row> iter;

    public AutoCloseIterator(AutoCloseable closer, Iterator<Row> iter) {
        this.closer = closer;
        this.iter = iter;
    }

    @Override
    public boolean _hasNext() {
        return iter.hasNext();
    }

    @Override
    public Row _next() {
        return iter.next();
    }

}
