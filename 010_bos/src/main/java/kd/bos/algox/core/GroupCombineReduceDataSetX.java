/*
 * Group combine-reduce node that stores an optional Grouper and a combine-reduce function. Its
 * output schema is what the function reports after receiving the source schema in the constructor,
 * and AbstractDataSetX.combineReduceGroup creates it with a null Grouper.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.Grouper;

public class GroupCombineReduceDataSetX extends AbstractDataSetX {

    private Grouper groupBy;

    private GroupCombineReduceFunction func;

    public GroupCombineReduceDataSetX(JobContext context, DataSetX source, Grouper groupBy, GroupCombineReduceFunction func) {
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

    public GroupCombineReduceFunction getFunc() {
        return func;
    }
}
