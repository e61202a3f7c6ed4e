/*
 * Leaf plan node: it passes no source to the superclass and takes its rows from the given inputs
 * instead.
 */
package kd.bos.algox.core;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * The source of a plan: one or more inputs of the same row meta.
 */
public class DataSourceX extends AbstractDataSetX {

    private final Input[] inputs;

    public DataSourceX(JobContext context, Input... inputs) {
        super(context, null);
        this.inputs = inputs;
    }

    public Input[] getInputs() {
        return inputs;
    }

    @Override
    protected RowMeta createRowMeta() {
        // Only the first input's meta is read; with no inputs this throws
        // ArrayIndexOutOfBoundsException.
        return inputs[0].getRowMeta();
    }
}
