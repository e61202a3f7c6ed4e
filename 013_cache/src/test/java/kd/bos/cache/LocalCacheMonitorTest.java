/*
 * Tests the monitor's view of local in-memory caches. A region configured with a timeout and an
 * item limit is listed with its item count and value size. It can be cleared by region and type,
 * or with all other local caches at once. Creating a local cache for an unconfigured region or a
 * null region throws.
 */
package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;

public class LocalCacheMonitorTest {

	@Test
	void listsAndClearsLocalCaches() {
		CacheConfigInfo config = new CacheConfigInfo();
		config.setTimeout(60);
		config.setMaxItemSize(10);
		LocalMemoryCache cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("monreg", "users", config);
		cache.put("a", "1");
		cache.put("b", "2");

		// The region is looked up in upper case but was created in lower case, so the lookup
		// ignores case.
		List<LocalCacheMonitorInfo> infos = LocalCacheMonitor.getCaches("MONREG");
		assertEquals(1, infos.size());
		assertEquals("users", infos.get(0).getType());
		assertEquals(2, infos.get(0).getCounts());
		assertTrue(infos.get(0).getValuesize() > 0);
		assertTrue(LocalCacheMonitor.getCaches("no-such").isEmpty());

		// Clearing by region and type empties the cache, and the same cache object still accepts
		// new puts.
		LocalCacheMonitor.clearCache("monreg", "users");
		assertNull(cache.get("a"));
		cache.put("c", "3");
		LocalCacheMonitor.clearAllLocalCache();
		assertFalse(cache.contains("c"));
	}

	@Test
	void regionWithoutConfigIsRefused() {
		assertThrows(KDException.class, () -> CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("unconfigured", "t"));
		assertThrows(KDException.class, () -> CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(null, "t"));
	}
}
