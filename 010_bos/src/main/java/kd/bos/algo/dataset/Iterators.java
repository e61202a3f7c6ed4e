/*
 * Shares one empty row iterator, from Collections.emptyIterator, for code that has no rows to
 * give.
 */
package kd.bos.algo.dataset;

import java.util.Collections;
import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * Row iterator constants.
 */
public class Iterators {

    public static final Iterator<Row> empty = Collections.emptyIterator();
}
