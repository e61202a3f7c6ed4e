/*
 * Records a sharding data-move step as a span holding the list of move metadata, which is exposed
 * read-only and printed after the span name segment.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.data;

import java.util.Collections;
import java.util.List;

import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class ShardingDataMoveSpan extends ActionSpan implements ShardingSpan {
    private final List<ShardingDataMoveMeta> dmList;

    public ShardingDataMoveSpan(List<ShardingDataMoveMeta> dmList){
        // This is a read-only view over the caller's list, not a copy, so later changes the caller
        // makes still show through; a null list throws NullPointerException here.
        this.dmList= Collections.unmodifiableList(dmList);
    }

    public List<ShardingDataMoveMeta> getShardingDataMoveMetaList(){
        return this.dmList;
    }

    @Override
    public String toString() {
        return getSpanNameSegment()+' '+ dmList;
    }
}
