/*
 * Hands each calling thread the ShardingSQLCache of its tenant#account key, creating it on first
 * use; entries are never removed, and callers without a request context share the "#" cache.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;

/**
 * One parsed-SQL cache per tenant account, since each account has its own sharding configs.
 */
final class TentantAccountShardingSQLCacheFactory implements ShardingSQLCacheFactory {

    private final Map<String, ShardingSQLCache> caches = new ConcurrentHashMap<>();

    @Override
    public ShardingSQLCache getShardingSQLCache() {
        return caches.computeIfAbsent(DBShardingRuntime.currentTentantAccountKey(), k -> new ShardingSQLCache());
    }
}
