/*
 * Contract only: a region manager is itself a LocalMemoryCache and also gives access to per-type
 * caches, with an optional CacheConfigInfo for building them.
 */
package kd.bos.cache.ehcache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;

/**
 * The local caches of one region, one per type.
 */
public interface LocalSessionCacheRegionManger extends LocalMemoryCache {

	LocalMemoryCache getOrCreateCache(String type);

	LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig);

	LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig);

	LocalMemoryCache getCache(String type);

	void removeType(String type);

	/**
	 * The type caches by inner name "region-type".
	 */
	Map<String, EhcacheSessionlessCacheWrapper> getCaches();
}
