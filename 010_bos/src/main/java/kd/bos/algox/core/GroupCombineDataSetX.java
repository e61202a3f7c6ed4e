/*
 * Group-combine node that stores an optional Grouper and a combine function. Its output schema is
 * what the function reports after receiving the source schema in the constructor, and
 * AbstractDataSetX.combineGroup creates it with a null Grouper.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupCombineFunction;
import kd.bos.algox.Grouper;

public class GroupCombineDataSetX extends AbstractDataSetX {

    private Grouper groupBy;

    private GroupCombineFunction func;

    public GroupCombineDataSetX(JobContext context, DataSetX source, Grouper groupBy, GroupCombineFunction func) {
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

    public GroupCombineFunction getFunc() {
        return func;
    }
}
