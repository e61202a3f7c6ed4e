/*
 * Records a sharding-field cache hit for one table: the sharding field names, their values and the
 * index number the cache returned. All are fixed at construction and printed by toString after the
 * span name segment.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.shardingfields;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class HitShardingFieldCacheSpan extends ActionSpan implements ShardingSpan {
    private final String table;
    private final String[] shardingFields;
    /**
     * Like shardingFields, this array is held by reference, not copied, so caller changes show in
     * the getter and in toString.
     */
    private final Object[] fieldValues;
    private final long index;

    public HitShardingFieldCacheSpan(String table,String[] shardingFields,Object[] fieldValues,long index){
        this.table=table;
        this.shardingFields=shardingFields;
        this.fieldValues=fieldValues;
        this.index=index;
    }

    public String getTable() {
        return table;
    }

    public String[] getShardingFields() {
        return shardingFields;
    }

    public Object[] getFieldValues() {
        return fieldValues;
    }

    public long getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // For table t, fields {org}, values {100} and index 4, this gives the segment followed by
        // " t shardingFields=[org] fieldValues=[100] index=4".
        return getSpanNameSegment()+' '+table+" shardingFields="+Arrays.toString(shardingFields)+" fieldValues="+Arrays.toString(fieldValues)+" index="+index;
    }
}
