/*
 * Records a query by primary key after a cache miss, mapping each queried key to its index number
 * in a read-only map. One constructor takes a single key and index; the other takes a whole map.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * 缓存未命中，查询最新数据
 */
public final class QueryByPKSpan extends ActionSpan implements ShardingSpan {
    private final String tableName;
    private final Map<Object,Long> pkIndexMap;

    public QueryByPKSpan(String tableName,Object pk,long index){
        this.tableName=tableName;
        Map<Object,Long> map=new HashMap<>();
        // This builds a fresh one-entry map that the caller never sees; null as pk is accepted,
        // because HashMap allows one null key.
        map.put(pk,index);
        this.pkIndexMap=Collections.unmodifiableMap(map);
    }

    public QueryByPKSpan(String tableName,Map<Object,Long> pkIndexMap){
        this.tableName=tableName;
        // This wraps the caller's map without copying, so later changes by the caller remain
        // visible; passing null throws NullPointerException.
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
        return getSpanNameSegment()+' '+tableName+": pkIndexMap="+ pkIndexMap;
    }
}
