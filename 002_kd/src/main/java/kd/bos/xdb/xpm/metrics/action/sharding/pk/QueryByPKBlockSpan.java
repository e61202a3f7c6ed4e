/*
 * Records a block query by primary key after a cache miss, holding the table name, the primary
 * keys queried and an array of index numbers, with both arrays kept by reference.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * 缓存未命中，查询最新数据
 */
public final class QueryByPKBlockSpan extends ActionSpan implements ShardingSpan {
    private final String tableName;
    private final Object[] pks;
    private final long[] indexies;

    public QueryByPKBlockSpan(String tableName,Object[] pks,long[] indexies){
        this.tableName=tableName;
        this.pks=pks;
        this.indexies=indexies;
    }

    public String getTableName() {
        return tableName;
    }

    public Object[] getPks() {
        return pks;
    }

    public long[] getIndexies() {
        return indexies;
    }

    @Override
    public String toString() {
        // For table t, pks {1,2} and indexies {0,1}, this appends " t: pks=[1, 2]indexies=[0, 1]"
        // to the segment.
        return getSpanNameSegment()+' '+tableName+": pks="+ Arrays.toString(pks)+"indexies="+ Arrays.toString(indexies);
    }
}
