/*
 * Flat-map node whose output schema is whatever its function reports after the constructor has
 * given it the source schema.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FlatMapFunction;

public class FlatMapDataSetX extends AbstractDataSetX {

    private FlatMapFunction func;

    public FlatMapDataSetX(JobContext context, DataSetX source, FlatMapFunction func) {
        super(context, source);
        this.func = func;
        // Runs before any createRowMeta call, so the function knows its input schema when it is
        // asked for its result schema.
        func.setSourceRowMeta(source.getRowMeta());
    }

    @Override
    protected RowMeta createRowMeta() {
        return func.getResultRowMeta();
    }

    public FlatMapFunction getFunc() {
        return this.func;
    }
}
