/*
 * Lists and clears the local memory caches held by CacheFactoryImpl, reading the same region map
 * that the factory registers during its class initialization. Each region entry is a manager whose
 * inner map keys type caches as region + '-' + type. getCaches strips that prefix for reporting,
 * and clearCache rebuilds it for lookup.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ehcache.EhcacheSessionlessCache;
import kd.bos.cache.ehcache.EhcacheSessionlessCacheWrapper;
import kd.bos.cache.ehcache.LocalSessionCacheRegionManger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LocalCacheMonitor {
	
	private static final Log log = LogFactory.getLog(LocalCacheMonitor.class);

    /**
     * Stays null until the static block of CacheFactoryImpl calls registryCacheMap; the methods
     * here dereference it without a check.
     */
    private static Map<String, LocalMemoryCache> localSessionlessCaches = null;

	protected static void registryCacheMap(Map<String, LocalMemoryCache> caches) {
		localSessionlessCaches = caches;
	}

	public static List<LocalCacheMonitorInfo> getCaches(String cacheFilterkey) {
		List<LocalCacheMonitorInfo> monitorInfo = new ArrayList<>();
		// A null or blank filter matches every region and type.
		boolean isFilter = cacheFilterkey != null && cacheFilterkey.trim().length() > 0;
		localSessionlessCaches.forEach((region, v) -> {
			boolean isRegionMatch = isFilter ? region.toLowerCase().contains(cacheFilterkey.toLowerCase()) : true;
			LocalSessionCacheRegionManger cache = (LocalSessionCacheRegionManger) v;
			Map<String, EhcacheSessionlessCacheWrapper> caches = cache.getCaches();
			caches.forEach((type, cacheWraper) -> {
				boolean isTypeMatch = isFilter ? type.toLowerCase().contains(cacheFilterkey.toLowerCase()) : true;
				// An entry is reported when either the region or the type key contains the filter,
				// ignoring case; for example, filter "BOS" matches region "bos" and all of its
				// types.
				if (isRegionMatch || isTypeMatch) {
					LocalCacheMonitorInfo cmonitor = new LocalCacheMonitorInfo();
					monitorInfo.add(cmonitor);
					cmonitor.setRegion(region);
					// Strips the "region-" prefix, so key "bos-meta" in region "bos" becomes
					// "meta".
					cmonitor.setType(type.substring(region.length() + 1));
					cacheWraper.setStatics(cmonitor);
				}
			});
		});
		return monitorInfo;
	}

	public static void clearCache(String clearRegion, String clearType) {
		if (clearRegion == null || clearType == null) {
			return;
		}
		LocalSessionCacheRegionManger cache = (LocalSessionCacheRegionManger) localSessionlessCaches.get(clearRegion);
		if (cache == null) {
			return;
		}
		// The '-' is appended as a character, giving the key "bos-meta" for region "bos" and type
		// "meta".
		EhcacheSessionlessCacheWrapper cacheWraper = cache.getCaches().get(clearRegion + '-' + clearType);
		if (cacheWraper == null) {
			return;
		}
		cacheWraper.clear();
	}

	public static void clearAllLocalCache() {
		Set<Map.Entry<String, LocalMemoryCache>> entries = localSessionlessCaches.entrySet();
		Iterator<Map.Entry<String, LocalMemoryCache>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, LocalMemoryCache> next = iterator.next();
			EhcacheSessionlessCache ehcacheSessionlessCache = (EhcacheSessionlessCache) next.getValue();
			Map<String, EhcacheSessionlessCacheWrapper> caches = ehcacheSessionlessCache.getCaches();

			Set<Map.Entry<String, EhcacheSessionlessCacheWrapper>> entrySet = caches.entrySet();
			Iterator<Map.Entry<String, EhcacheSessionlessCacheWrapper>> entryIterator = entrySet.iterator();
			while (entryIterator.hasNext()) {
				Map.Entry<String, EhcacheSessionlessCacheWrapper> wrapperEntry = entryIterator.next();
				EhcacheSessionlessCacheWrapper sessionlessCacheWrapper = wrapperEntry.getValue();
				// Each clear is guarded, so one failing cache is logged and the rest are still
				// cleared.
				try {
					sessionlessCacheWrapper.clear();
				} catch (Exception e) {
					log.error("clear localCache error,key: " + wrapperEntry.getKey(), e);
				}
			}

		}
	}
}
