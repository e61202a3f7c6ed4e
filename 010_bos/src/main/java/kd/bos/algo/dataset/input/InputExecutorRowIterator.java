/*
 * Adapts one input executor to the row-iterator interface. The executor is opened as soon as the
 * iterator is constructed. Row checks and fetches go straight to the executor, and closing it
 * ignores any failure.
 */
package kd.bos.algo.dataset.input;

import java.io.Closeable;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;

public class InputExecutorRowIterator extends InnerRowIterator implements Closeable {

    private InputExecutor<?> executor;

    /**
     * The constructor opens the executor, so a failure to open is thrown at construction time.
     */
    public InputExecutorRowIterator(InputExecutor<?> executor) {
        this.executor = executor;
        init();
    }

    private void init() {
        this.executor.open();
    }

    @Override
    protected boolean _hasNext() {
        return executor.hasNext();
    }

    @Override
    protected Row _next() {
        return executor.next();
    }

    /**
     * Any Throwable raised while closing the executor is swallowed, so close never throws.
     */
    @Override
    public void close() {
        try {
            executor.close();
        } catch (Throwable e) {
        }
    }
}
