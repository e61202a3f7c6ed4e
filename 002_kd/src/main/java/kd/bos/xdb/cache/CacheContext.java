/*
 * Holds, for each thread, the innermost cache of a stack whose root is a global cache shared by
 * all threads with the same tenant and account. Each create method pushes a new child over the
 * current cache and gives it a close callback that restores the previous one, so children must be
 * closed in reverse order of creation. For example, with global G, then TX T, then executor E,
 * closing E makes T current and closing T makes G current.
 */
package kd.bos.xdb.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.cache.executor.ExecutorCache;
import kd.bos.xdb.cache.executor.temp.MoveShardingDataTempCache;
import kd.bos.xdb.cache.global.GlobalCache;
import kd.bos.xdb.cache.tx.TXCache;
import kd.bos.xdb.eventbus.RequestContextInfo;

public final class CacheContext {
	private Cache currentCache;

	private CacheContext(Cache globalCache) {
		this.currentCache = globalCache;
	}

	public Cache createTXCache() {
		Cache old = currentCache;
		return currentCache = new TXCache(currentCache, () -> currentCache = old);
	}

	public Cache createExecutorCache() {
		Cache old = currentCache;
		return currentCache = new ExecutorCache(currentCache, () -> currentCache = old);
	}

	public MoveShardingDataTempCache createTempCache() {
		Cache old = currentCache;
		return (MoveShardingDataTempCache) (currentCache = new MoveShardingDataTempCache(currentCache, () -> currentCache = old));
	}

	public Cache getCurrentCache() {
		return currentCache;
	}

	private static final Map<String, Cache> globalCacheMap = new ConcurrentHashMap<>();
	private static final ThreadLocal<CacheContext> thCacheContext = ThreadLocals.create(() -> {
		RequestContextInfo rc = RequestContextInfo.get();
		String key = rc.getTenantId() + '#' + rc.getAccountId();
		Cache globalCache = globalCacheMap.get(key);
		if (globalCache == null) {
			globalCache = globalCacheMap.computeIfAbsent(key, k -> new GlobalCache());
		}

		return new CacheContext(globalCache);
	});

	public static CacheContext get() {
		return thCacheContext.get();
	}
}
