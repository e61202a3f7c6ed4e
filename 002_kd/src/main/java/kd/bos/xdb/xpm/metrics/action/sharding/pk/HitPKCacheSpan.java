/*
 * Records primary-key cache hits for one table as a span, mapping each primary key to its index
 * number. A single hit and a batch of hits use separate constructors, but both end up in the same
 * kind of read-only map.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * 命中数据
 *
 */
public final class HitPKCacheSpan extends ActionSpan implements ShardingSpan {
    private final String tableName;
    private final Map<Object,Long> pkIndexMap;

    public HitPKCacheSpan(String tableName,Object pk,long index){
        this.tableName=tableName;
        // The single pair goes into a fresh HashMap, so both constructors expose a map, and the
        // long index is boxed to Long.
        Map<Object,Long> map=new HashMap<>();
        map.put(pk,index);
        this.pkIndexMap=Collections.unmodifiableMap(map);
    }

    public HitPKCacheSpan(String tableName,Map<Object,Long> pkIndexMap){
        this.tableName=tableName;
        // This is a read-only view over the caller's map, not a copy; a null map throws
        // NullPointerException.
        this.pkIndexMap=Collections.unmodifiableMap(pkIndexMap);
    }

    public String getTableName() {
        return tableName;
    }

    public Map<Object,Long> getPkIndexMap() {
        return pkIndexMap;
    }

    @Override
    public String toString() {
        // Table orders with key 7 at index 2 prints as the segment, a space, then orders{7=2}.
        return getSpanNameSegment()+' '+tableName+pkIndexMap;
    }
}
