/*
 * Plan node over two sources, handed to the superclass in order; the row meta comes from
 * getSource, and the second source's fields are not checked against it.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/**
 * The rows of both sources; the result has the first one's fields.
 */
public class UnionDataSetX extends AbstractDataSetX {

    public UnionDataSetX(JobContext context, DataSetX source1, DataSetX source2) {
        super(context, source1, source2);
    }

    @Override
    protected RowMeta createRowMeta() {
        return getSource().getRowMeta();
    }
}
