/*
 * Records that the cached index map of one map table was cleared, keeping only that table name and
 * printing it after the span name segment.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.index;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class ClearIndexMapCacheSpan extends ActionSpan implements ShardingSpan {
    private final String mapTable;

    public ClearIndexMapCacheSpan(String mapTable){
        this.mapTable=mapTable;
    }

    public String getMapTable() {
        return mapTable;
    }

    @Override
    public String toString() {
        return getSpanNameSegment()+' '+mapTable;
    }
}
