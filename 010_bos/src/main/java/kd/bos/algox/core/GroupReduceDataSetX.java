/*
 * Group-reduce node that stores an optional Grouper and a reduce function. Its output schema is
 * what the function reports after receiving the source schema in the constructor, and
 * AbstractDataSetX.reduceGroup creates it with a null Grouper.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;

public class GroupReduceDataSetX extends AbstractDataSetX {

    private Grouper groupBy;

    private GroupReduceFunction func;

    public GroupReduceDataSetX(JobContext context, DataSetX source, Grouper groupBy, GroupReduceFunction func) {
        super(context, source);

        this.groupBy = groupBy;
        this.func = func;
        this.func.setSourceRowMeta(source.getRowMeta());
    }

    @Override
    protected RowMeta createRowMeta() {
        return this.func.getResultRowMeta();
    }

    public Grouper getGroupBy() {
        return groupBy;
    }

    public GroupReduceFunction getFunc() {
        return func;
    }
}
