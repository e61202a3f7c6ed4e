/*
 * Pairs a plan node with the Output its rows end up in; both are fixed when built and only read
 * back through the getters.
 */
package kd.bos.algox.core;

import kd.bos.algo.Output;
import kd.bos.algox.DataSetX;

/**
 * An output of a plan and the node that feeds it.
 */
public class DataSinkX {

    private final DataSetX source;

    private final Output output;

    public DataSinkX(DataSetX source, Output output) {
        this.source = source;
        this.output = output;
    }

    public DataSetX getSource() {
        return source;
    }

    public Output getOutput() {
        return output;
    }
}
