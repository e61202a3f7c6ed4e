/*
 * Builds row executors for inputs: _create accepts only a CustomizedInput and wraps it in
 * CustomizedInputExecutor, and it throws AlgoException for any other input type. The executor must
 * be opened before hasNext or next, because open is where the input's iterator is created. next
 * pairs each Object[] from that iterator with the input's row meta to make a Row, and close passes
 * closing on to the input.
 */
package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.input.InputExecutorFactory;

/**
 * Executors of the inputs this part knows: a CustomizedInput is read through its own iterator.
 */
public class InputExecutorFactoryImpl extends InputExecutorFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <I extends Input> InputExecutor<I> _create(I input) {
        if (input instanceof CustomizedInput) {
            return (InputExecutor<I>) new CustomizedInputExecutor((CustomizedInput) input);
        }
        // A null input passes the instanceof check as false and fails here on getClass.
        throw new AlgoException("Unsupported input: " + input.getClass().getName());
    }

    static class CustomizedInputExecutor implements InputExecutor<CustomizedInput> {

        private final CustomizedInput input;
        /**
         * Null until open runs, so calling hasNext or next before open throws
         * NullPointerException.
         */
        private Iterator<Object[]> iterator;

        CustomizedInputExecutor(CustomizedInput input) {
            this.input = input;
        }

        @Override
        public void open() {
            iterator = input.createIterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Row next() {
            return RowFactory.createRow(input.getRowMeta(), iterator.next());
        }

        @Override
        public void close() {
            input.close();
        }
    }
}
