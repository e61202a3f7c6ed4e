/*
 * Each session id maps to a ConcurrentHashMap of that session's keys, stored as one entry in a
 * shared Ehcache cache. Values pass through ValueHolderFactory, so null can be stored. Every
 * instance looks up the same named cache and creates it only if it is absent, so all instances in
 * the JVM see the same sessions.
 */
package kd.bos.cache.ehcache;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalSessionableCache;
import kd.bos.cache.ehcache.valueholder.ValueHolderFactory;

import org.ehcache.Cache;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * Local session cache on Ehcache: one map of values per session id, dropped after
 * cache.local.session.timeout seconds (default 1800) without access.
 */
public class EhcacheSessionableCache implements LocalSessionableCache {

	private static final String CACHE_NAME = "bos-local-session";

	private final Cache<String, Map> cache;

	@SuppressWarnings("rawtypes")
	public EhcacheSessionableCache() {
		// The class lock makes get-or-create atomic across instances in this JVM, so two
		// constructors cannot both call createCache for the same name.
		synchronized (EhcacheSessionableCache.class) {
			Cache<String, Map> c = EhcacheFactory.getCacheManager().getCache(CACHE_NAME, String.class, Map.class);
			if (c == null) {
				int timeout = Integer.getInteger("cache.local.session.timeout", 1800);
				// Heap capacity counts entries, which here means sessions, not keys inside a
				// session: 10000 sessions by default.
				int items = Integer.getInteger("cache.local.session.maxitems", 10000);
				c = EhcacheFactory.getCacheManager().createCache(CACHE_NAME,
						CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Map.class, ResourcePoolsBuilder.heap(items))
								.withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(timeout))).build());
			}
			cache = c;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void put(String sessionId, String key, Object value) {
		Map<String, Object> values = cache.get(sessionId);
		if (values == null) {
			values = new ConcurrentHashMap<>();
			// Another thread may have created this session's map since the get; putIfAbsent keeps
			// the first map, so no value put into it is lost.
			Map<String, Object> old = cache.putIfAbsent(sessionId, values);
			if (old != null) {
				values = old;
			}
		}
		// ConcurrentHashMap rejects null values, so wrapping is what lets a null be stored; get
		// unwraps it again.
		values.put(key, ValueHolderFactory.get().holdValue(value));
	}

	@Override
	public Object get(String sessionId, String key) {
		Map<?, ?> values = cache.get(sessionId);
		// A missing session and a stored null both return null.
		return values == null ? null : ValueHolderFactory.get().originValue(values.get(key));
	}

	@Override
	public void remove(String sessionId) {
		// Drops the whole session map at once; there is no way here to remove a single key inside
		// a session.
		cache.remove(sessionId);
	}
}
