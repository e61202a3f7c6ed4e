/*
 * Keeps counters in one distributed cache that is created lazily and is not split by tenant. The
 * single instance comes from get. Both inc overloads go through cache(), so whichever is called
 * first creates the cache, and the timed form adds an expiry after the increment.
 */
package kd.bos.xdb.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Counters of the sharding tasks (log inserts, progress stores) in the distributed cache, shared
 * by the tenants: the keys carry the task id.
 */
public final class XDBManagerCache {

	private static final XDBManagerCache instance = new XDBManagerCache();

	private volatile DistributeSessionlessCache cache;

	private XDBManagerCache() {
	}

	public static XDBManagerCache get() {
		return instance;
	}

	private DistributeSessionlessCache cache() {
		if (cache == null) {
			DistributeCacheHAPolicy policy = new DistributeCacheHAPolicy();
			// Not tenantable, so the same key is the same counter for every tenant, and the task
			// id in the key keeps the counters apart.
			policy.setTenantable(false);
			cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", policy);
		}
		return cache;
	}

	public long inc(String key, long delta) {
		// delta is narrowed to int for incrBy, so only its low 32 bits count; for example, 5 adds
		// 5 and the new value is returned.
		return cache().incrBy(key, (int) delta);
	}

	public long inc(String key, long delta, int timeoutSeconds) {
		long v = inc(key, delta);
		// The expiry is set again on every call, after the increment, to timeoutSeconds.
		cache().expireAfter(key, timeoutSeconds);
		return v;
	}
}
