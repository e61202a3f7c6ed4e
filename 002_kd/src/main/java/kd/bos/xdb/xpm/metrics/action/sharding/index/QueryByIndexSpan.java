/*
 * Records a lookup of shard locations through an index table as a span. The table, the index
 * field, the looked-up values and the index numbers found are all fixed at construction and are
 * only read back afterwards.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.index;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * 通过索引表获取分库分表信息
 *
 */
public final class QueryByIndexSpan extends ActionSpan implements ShardingSpan {
    private final String table;
    private final String indexField;
    /**
     * Both arrays are kept by reference, not copied, so later changes by the caller appear in the
     * getters and in toString.
     */
    private final Object[] values;
    private final long[] indexies;

    public QueryByIndexSpan(String table, String indexField, Object[] values, long[] indexies){
        this.table=table;
        this.indexField=indexField;
        this.values=values;
        this.indexies=indexies;
    }

    public Object[] getValues() {
        return values;
    }

    public long[] getIndexies() {
        return indexies;
    }

    public String getTable() {
        return table;
    }

    public String getIndexField() {
        return indexField;
    }

    @Override
    public String toString() {
        // For table t, field f, values {a} and indexies {2}, this gives the segment directly
        // followed by "t#f values=[a] indexies=[2]"; a null array prints as "null".
        return getSpanNameSegment()
                +table+'#'+indexField+" values="+Arrays.toString(values)+" indexies="+Arrays.toString(indexies);
    }
}
