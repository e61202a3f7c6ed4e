/*
 * Plan node keeping n rows of its source; n is stored unchecked and the row meta passes through
 * from the source unchanged.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/**
 * The first n rows.
 */
public class TopDataSetX extends AbstractDataSetX {

    private final int n;

    public TopDataSetX(JobContext context, DataSetX source, int n) {
        super(context, source);
        this.n = n;
    }

    public int getN() {
        return n;
    }

    @Override
    protected RowMeta createRowMeta() {
        return getSource().getRowMeta();
    }
}
