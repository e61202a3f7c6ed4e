/*
 * Lazily builds and starts a single Ehcache CacheManager on first use.
 */
package kd.bos.cache.ehcache;

import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheManagerBuilder;

/**
 * The one Ehcache manager of this JVM.
 */
public class EhcacheFactory {

	private static volatile CacheManager cacheManager;

	public static CacheManager getCacheManager() {
		// Double-checked locking on the volatile field: the lock is taken only while the manager
		// is still null, and build(true) returns it already initialized.
		if (cacheManager == null) {
			synchronized (EhcacheFactory.class) {
				if (cacheManager == null) {
					cacheManager = CacheManagerBuilder.newCacheManagerBuilder().build(true);
				}
			}
		}
		return cacheManager;
	}
}
