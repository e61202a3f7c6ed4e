package kd.bos.dts.impl;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * Process-wide singleton over a local memory cache named dts.cache.notify.store, used here as a
 * set of string flags. ESInitialize removes the fulltext metaconfig refresh flag after it changes
 * index metadata.
 */
public class NotifyCache {

	private LocalMemoryCache lcache;

	private static final String STORE_KEY = "dts.cache.notify.store";

	private static NotifyCache instance = new NotifyCache();

	public static final String FULLTEXT_METACONFIG_NEEDREFRESH = "fulltext_metaconfig_needRefresh";

	private NotifyCache() {

		CacheConfigInfo cacheConfig = new CacheConfigInfo();

		// Entries expire after the configured timeout of 300, and the cache holds at most 10000
		// items.
		cacheConfig.setTimeout(300);
		cacheConfig.setMaxItemSize(10000);
		lcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(STORE_KEY, STORE_KEY, cacheConfig);

	}

	public static NotifyCache get() {
		return instance;
	}

	public void put(String key, String value) {
		lcache.put(key, value);
	}

	public boolean contains(String key) {
		return lcache.contains(key);
	}

	public void remove(String key) {
		lcache.remove(new String[] { key });
	}

}
