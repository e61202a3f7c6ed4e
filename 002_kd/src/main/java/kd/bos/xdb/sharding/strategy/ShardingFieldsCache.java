/*
 * Caches the sharding index resolved for an exact set of sharding field values, so repeated
 * equality lookups skip recomputing it. Each instance owns its own region in the thread's current
 * cache context, named by a sequence-based key. get looks in that region first and otherwise falls
 * back to a supplier that computes the indexes. Only single-index results under eq or in_range
 * filters are stored; clear empties the region and set writes an entry directly.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.xpm.metrics.action.sharding.shardingfields.ClearShardingFieldsCacheSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.shardingfields.HitShardingFieldCacheSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

import org.apache.curator.shaded.com.google.common.base.Objects;

public final class ShardingFieldsCache {

    /**
     * Cache key that compares values by their string form after unwrapping SelfSetParameter, so
     * Integer 5, Long 5 and "5" are equal keys; the hash is computed once in the constructor.
     */
    public static class ShardingFieldsCacheKey{
        private final int hashCode;
        private final Object [] values;
        ShardingFieldsCacheKey(Object [] values){
            this.values = new Object[values.length];
            for(int i = 0;i<values.length;++i){
                if(values[i] instanceof SelfSetParameter){
                    this.values[i] = ((SelfSetParameter)values[i]).getValue();
                }else{
                    this.values[i] = values[i];
                }
                // Non-strings, null included, become String.valueOf text, so a null value is
                // stored as "null".
                if(!(this.values [i] instanceof String)){
                    this.values[i] = String.valueOf(this.values[i]);
                }
            }
            hashCode = Arrays.hashCode(this.values);
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj){
                return true;
            }
            if(obj instanceof ShardingFieldsCacheKey){
                ShardingFieldsCacheKey sk = (ShardingFieldsCacheKey)obj;
                // The cached hashes are compared first as a cheap reject before the
                // element-by-element comparison.
                if(hashCode == sk.hashCode){
                    int n = values.length;
                    if(n == sk.values.length){
                        if(n == 1){
                            return Objects.equal(values[0], sk.values[0]);
                        }
                        for(int i=0;i<n;++i){
                            if(!Objects.equal(values[i], sk.values[i])){
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    private static final AtomicLong idSeq = new AtomicLong();
    private final long id = idSeq.incrementAndGet();
    /**
     * The region name is unique per instance because the static sequence advances once per
     * construction; for example, the third cache built gets "EQ-3".
     */
    private final String cache_key_type = "EQ-"+id;
    private final ShardingStrategy shardingStrategy;
    private String name;

    public ShardingFieldsCache(ShardingStrategy shardingStrategy){
        this.shardingStrategy = shardingStrategy;
    }

    public void setName(String name){
        this.name = name;
        // Sizes this instance's region in the current cache from the configured sharding field
        // value size.
        CacheContext.get().getCurrentCache().initCacheSize(cache_key_type, XDBConfig.get().getCacheShardingFieldValueSize());
    }

    public String getName(){
        return cache_key_type;
    }
    @Override
    public String toString() {
        return ShardingFieldsCache.class.getSimpleName()+'#'+name+'#'+cache_key_type;
    }

    public void clear(){
        CacheContext.get().getCurrentCache().clear(cache_key_type);
        // The metric span is recorded only when action metrics are enabled on the current
        // collector.
        MetricsCollector mc = MetricsCollector.getCurrent();
        if(mc.isActionMetricEnabled()){
            ShardingConfig config = shardingStrategy.getConfig();
            mc.actionMetric().stat(new ClearShardingFieldsCacheSpan(config.getTable(),config.getShardingFields()));
        }
    }

    long[] get(FilterType[] filterTypes, Object [] values, int shardingFieldCount, Supplier<long[]> sp){
        // Caching applies only when there is one filter per sharding field and, for a single
        // field, exactly one value; for example, one field with two IN values bypasses the cache.
        boolean useCache = shardingFieldCount == filterTypes.length
                && (filterTypes.length != 1 || (filterTypes.length == 1 && values.length == 1));
        if(useCache && isEqFilterTypes(filterTypes)){
            ShardingFieldsCacheKey cacheKey = new ShardingFieldsCacheKey(values);
            // On a hit the supplier is not called and the cached index is returned in a new
            // one-element array.
            Long index = (Long)CacheContext.get().getCurrentCache().get(cache_key_type,cacheKey);
            if(index != null){
                MetricsCollector mc = MetricsCollector.getCurrent();
                if(mc.isActionMetricEnabled()){
                    ShardingConfig config = shardingStrategy.getConfig();
                    mc.actionMetric().stat(new HitShardingFieldCacheSpan(config.getTable(),config.getShardingFields(),values,index.longValue()));
                }
                return new long[]{index.longValue()};
            }
            long [] ret = sp.get();
            // Only results with exactly one index are stored; null or multi-index results are
            // returned without caching.
            if(ret != null && ret.length == 1){
                CacheContext.get().getCurrentCache().set(cache_key_type,cacheKey,ret[0]);
            }
            return ret;
        }
        return sp.get();
    }
    /**
     * Stores an index for the values without checking filter types, using the same string-based
     * key that get builds.
     */
    public void set(Object [] values,long shardingIndex){
        CacheContext.get().getCurrentCache().set(cache_key_type,new ShardingFieldsCacheKey(values),shardingIndex);
    }
    /**
     * True when every filter is eq or in_range; an empty array yields true.
     */
    private boolean isEqFilterTypes(FilterType [] filterTypes){
        for(FilterType ft:filterTypes){
            if(ft != FilterType.eq && ft != FilterType.in_range){
                return false;
            }
        }
        return true;
    }
}
