/*
 * Presents several inputs as one dataset whose rows are read in parallel. The constructor builds
 * one executor per input through InputExecutorFactory. The row layout is taken from the first
 * input. Each iteration creates a ParallelInputExecutorsRowIterator over all the executors, and
 * realClose stops the most recently created one.
 */
package kd.bos.algo.dataset.input;

import java.util.Collections;

import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.jvm.JvmEnvironment;

public class InputDataSet extends AbstractDataSet {

    private Input[] inputs;


    private InputExecutor[] executors;

    private ParallelInputExecutorsRowIterator batch;


    public InputDataSet(JvmEnvironment env, Input[] inputs) {
        super("Input", env, Collections.emptyList());
        this.inputs = inputs;
        this.executors = new InputExecutor[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            this.executors[i] = InputExecutorFactory.create(inputs[i]);
        }
    }

    protected RowMeta createTargetRowMeta() {
        // Only the first input's row meta is used, so an empty inputs array fails here with an
        // index error.
        return this.inputs[0].getRowMeta();
    }

    protected InnerRowIterator createIterator() {
        // Each call replaces the stored iterator, so realClose reaches only the latest one.
        batch = new ParallelInputExecutorsRowIterator(executors);
        return batch;
    }

    public void realClose() {
        if (batch != null) {
            batch.close();
        }
    }


}
