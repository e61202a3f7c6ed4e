/*
 * Map node whose output schema is the one its function reports once the constructor has handed it
 * the source schema.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;

public class MapDataSetX extends AbstractDataSetX {

    private MapFunction func;

    public MapDataSetX(JobContext context, DataSetX source, MapFunction func) {
        super(context, source);
        this.func = func;
        this.func.setSourceRowMeta(source.getRowMeta());
    }

    @Override
    protected RowMeta createRowMeta() {
        return this.func.getResultRowMeta();
    }

    public MapFunction getFunc() {
        return func;
    }
}
