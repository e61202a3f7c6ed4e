/*
 * Records one lookup against an index child table as a tracing span. The table, the index field
 * and the looked-up values are fixed at construction. The resulting index numbers and an optional
 * message can be attached later through setters, before toString renders them.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.children;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * 二级索引子表
 */
public final class ChildrenSpan extends ActionSpan implements ShardingSpan {
    private final String table;
    private final String indexField;
    private final Object[] values;
    /**
     * This is not final and stays null until setIndexies is called; until then toString prints
     * "indexies=null".
     */
    private long[] indexies;
    /**
     * This is optional; when it is null, toString leaves out the whole ": message" tail.
     */
    private String message;

    public ChildrenSpan(String table,String indexField,Object[] values){
        this.table=table;
        this.indexField=indexField;
        this.values=values;
    }

    public void setIndexies(long[] indexies){
        this.indexies=indexies;
    }

    public Object[] getValues() {
        return values;
    }

    public long[] getIndexies() {
        return indexies;
    }

    public String getMessage() {
        return message;
    }

    public String getTable() {
        return table;
    }

    public String getIndexField() {
        return indexField;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // For table t, field f, values {1,2} and indexies {5}, this gives the span name segment
        // followed by " t#f values=[1, 2] indexies=[5]".
        return getSpanNameSegment()
                +' '+table+'#'+indexField+" values="+ Arrays.toString(values)+" indexies="+Arrays.toString(indexies)
                +(message==null?"":": "+message);
    }
}
