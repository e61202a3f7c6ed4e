/*
 * Iterator with no rows: it always reports no next row, and _next throws NoSuchElementException.
 */
package kd.bos.algo.dataset;

import java.util.NoSuchElementException;

import kd.bos.algo.Row;

public class EmptyInnerRowIterator extends InnerRowIterator {

    @Override
    protected boolean _hasNext() {
        return false;
    }

    @Override
    protected Row _next() {
        throw new NoSuchElementException();
    }

}
