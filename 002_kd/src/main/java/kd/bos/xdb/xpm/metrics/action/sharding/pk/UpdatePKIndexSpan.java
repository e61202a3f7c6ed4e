/*
 * Records that one primary key of one table was given an index number, keeping the table name, the
 * key and the index as fixed values and printing them as pk= and index= pairs.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * 更新主键索引
 */
public final class UpdatePKIndexSpan extends ActionSpan implements ShardingSpan {
    private final String tableName;
    private final Object pk;
    private final long index;


    public UpdatePKIndexSpan(String tableName,Object pk,long index){
        this.tableName=tableName;
        this.pk=pk;
        this.index=index;
    }


    public String getTableName() {
        return tableName;
    }

    public Object getPk() {
        return pk;
    }

    public long getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // For table t, pk 42 and index 3, this renders as the segment followed by " t pk=42
        // index=3".
        return getSpanNameSegment()+' '+tableName+" pk="+pk+" index="+index;
    }
}
