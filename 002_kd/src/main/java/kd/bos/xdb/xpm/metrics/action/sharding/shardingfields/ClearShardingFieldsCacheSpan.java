/*
 * Records that the sharding-field cache of one table was cleared for a set of sharding field
 * names, keeping the table and the names array by reference and printing the names as a bracketed
 * list.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.shardingfields;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class ClearShardingFieldsCacheSpan extends ActionSpan implements ShardingSpan {
    private final String table;
    /**
     * The array is not copied, so changes to the caller's array appear in getShardingFields and
     * toString; null prints as "shardingFields=null".
     */
    private final String shardingFields[];

    public ClearShardingFieldsCacheSpan(String table,String shardingFields[]){
        this.table=table;
        this.shardingFields=shardingFields;
    }

    public String getTable() {
        return table;
    }

    public String[] getShardingFields() {
        return shardingFields;
    }

    @Override
    public String toString() {
        return getSpanNameSegment()+' '+table+" shardingFields="+ Arrays.toString(shardingFields);
    }
}
