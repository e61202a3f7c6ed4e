/*
 * Runs the common CacheFactory against a real Redis: distributed sessionless and sessionable
 * caches, the local memory cache, temp-file caches, per-thread access limits, value size limits,
 * failover of temp files to disk and client closing across pipelined and single modes. Class setup
 * points both Redis config keys at one address, and cleanup after each test removes limits and
 * thread state, so tests do not depend on their order.
 */
package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.redis.CacheLimiter;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.cache.tempfile.DiskTempFileCache;
import kd.bos.cache.tempfile.SplitRedisTempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.thread.ThreadTruck;

/**
 * The cache factory against the real Redis of REDIS_URL (default 127.0.0.1:6379).
 */
public class CacheFactoryTest {

	@BeforeAll
	static void redis() {
		String url = System.getenv("REDIS_URL");
		System.setProperty(CacheConfigKeys.getSessionlessConfigKey(null), url == null ? "127.0.0.1:6379" : url);
		// The sessionable cache uses the same address as the default sessionless one.
		System.setProperty(CacheConfigKeys.SESSIONABLE, System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null)));
		// Cleared so the factory picks its default temp file cache, which the first test expects
		// to be SplitRedisTempFileCache.
		System.clearProperty("tempfile.cachetype");
	}

	@AfterEach
	void clean() {
		// Drops this thread's stored state, including any access counts left by the limiter test.
		ThreadTruck.clear();
		System.clearProperty("redisCache.limit.maxCount");
		System.clearProperty("redisCache.limit.maxValueSize");
		System.clearProperty("tempfile.cachetype");
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	void cachesOfTheFactory() throws Exception {
		CacheFactory factory = CacheFactory.getCommonCacheFactory();
		// A nanoTime suffix keeps keys from different runs apart in the shared Redis.
		String key = "cft-" + System.nanoTime();

		DistributeSessionlessCache cache = factory.getDistributeSessionlessCache("test");
		cache.put(key, "v1", 60);
		assertEquals("v1", cache.get(key));
		// The first inc on a new key returns 1 and the second returns 2, so the sum is 3.
		assertEquals(3, cache.inc(key + "n", 60, TimeUnit.SECONDS) + cache.inc(key + "n"));
		Map<String, String> hash = new HashMap<>();
		hash.put("a", "1");
		hash.put("b", "2");
		cache.put(key + "h", hash, 60);
		assertEquals("2", cache.get(key + "h", "b"));
		assertEquals(2, cache.addList(key + "l", new String[] { "x", "z" }, 60));
		// The list goes x,z; inserting y at index 1 gives x,y,z, and removing index 0 leaves y,z.
		cache.insertList(key + "l", 1, new String[] { "y" });
		cache.removeListObject(key + "l", 0);
		assertArrayEquals(new String[] { "y", "z" }, cache.getList(key + "l"));
		cache.remove(new String[] { key, key + "n", key + "h", key + "l" });
		assertFalse(cache.contains(key));
		// The factory returns the same cache instance for the same name.
		assertSame(cache, factory.getDistributeSessionlessCache("test"));
		assertTrue(factory.getDistributeSessionlessCache("test", new DistributeCacheHAPolicy()).isAvailable());

		DistributeSessionableCache session = factory.$getDistributeSessionableCache();
		session.put(key + "s", hash);
		session.expireAfter(key + "s", 60);
		assertEquals(hash, session.getAll(key + "s"));
		session.remove(key + "s");

		LocalMemoryCache local = factory.$getOrCreateLocalMemoryCache("bos", "cft");
		local.put("k", null);
		local.put("k2", hash);
		// A null value is not stored, so the key counts as absent.
		assertFalse(local.contains("k"));
		// The local cache returns the very object that was put, not a copy.
		assertSame(hash, factory.$getLocalMemoryCache("bos", "cft").get("k2"));

		TempFileCache temp = factory.getTempFileCache();
		assertTrue(temp instanceof SplitRedisTempFileCache);
		assertSame(temp, factory.getTempFileCache());
		// The split size is set only for the save, so the read below must rebuild the content
		// without it.
		System.setProperty("tempfile.redis.splitsize", "3");
		String url = temp.saveAsUrl("a.txt", "hello world".getBytes("UTF-8"), 60);
		System.clearProperty("tempfile.redis.splitsize");
		assertEquals("hello world", read(temp.getInputStream(url)));
		temp.remove(url);
		assertFalse(temp.exists(url));
	}

	@Test
	void perThreadAccessLimit() {
		System.setProperty("redisCache.limit.maxCount", "3");
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
		// Starts counting for this thread; the limit of 3 allows three gets, and the fourth
		// throws.
		CacheLimiter.init();
		cache.get("cft-limit");
		cache.get("cft-limit");
		cache.get("cft-limit");
		KDException e = assertThrows(KDException.class, () -> cache.get("cft-limit"));
		assertEquals(BosErrorCode.redisCacheOverMaxCount.getCode(), e.getErrorCode().getCode());
		CacheLimiter.end();
		// a thread that init() did not seed is not limited
		ThreadTruck.clear();
		cache.get("cft-limit");
	}

	@Test
	void valueOverMaxSizeIsRefused() {
		System.setProperty("redisCache.limit.maxValueSize", "4");
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
		// Five characters are over the limit of 4, so the put fails and nothing is stored.
		KDException e = assertThrows(KDException.class, () -> cache.put("cft-big", "12345"));
		assertEquals(BosErrorCode.redisCacheOverMaxSize.getCode(), e.getErrorCode().getCode());
		assertNull(cache.get("cft-big"));
	}

	@Test
	void redisDownSwitchesTempFilesToDisk() {
		SessionlessHaListener listener = new SessionlessHaListener("127.0.0.1:1");
		assertFalse(listener.isAvailable());
		// Taking the listener offline makes the factory hand out disk temp files; going back
		// online restores the Redis temp file cache.
		listener.notifyOffline();
		TempFileCache temp = CacheFactory.getCommonCacheFactory().getTempFileCache();
		assertTrue(temp instanceof DiskTempFileCache);
		String url = temp.saveAsUrl("b.txt", new byte[] { 1, 2 }, 60);
		assertTrue(temp.exists(url));
		listener.notifyOnline();
		assertTrue(CacheFactory.getCommonCacheFactory().getTempFileCache() instanceof SplitRedisTempFileCache);
		assertTrue(new SessionlessHaListener().isAvailable());
	}

	@Test
	void unreachableRedisIsReportedNotAvailable() {
		// A named cache with its own config key points at an unreachable port, so calls fail with
		// redisNotAvailable.
		System.setProperty(CacheConfigKeys.getSessionlessConfigKey("cft-down"), "127.0.0.1:1");
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("cft-down");
		KDException e = assertThrows(KDException.class, () -> cache.get("k"));
		assertEquals(BosErrorCode.redisNotAvailable.getCode(), e.getErrorCode().getCode());
	}

	@Test
	void backToSingleModeLeavesNoClientOpen() {
		AtomicInteger open = new AtomicInteger();
		// Wraps each created client in a proxy that counts creations minus close calls; unwrapping
		// InvocationTargetException rethrows the client's own exception.
		RedisSessionlessCache cache = new RedisSessionlessCache("cft-modes") {
			@Override
			protected JedisClient createJedisClient() {
				JedisClient client = super.createJedisClient();
				open.incrementAndGet();
				return (JedisClient) Proxy.newProxyInstance(JedisClient.class.getClassLoader(),
						new Class<?>[] { JedisClient.class }, (proxy, method, args) -> {
							if ("close".equals(method.getName())) {
								open.decrementAndGet();
							}
							try {
								return method.invoke(client, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						});
			}
		};
		String key = "cft-mode-" + System.nanoTime();
		cache.pipelinedMode();
		cache.put(key, "v", 60);
		cache.singleMode();
		assertEquals("v", cache.get(key));
		cache.syncAndReturn();
		// Zero means every client opened across the mode switches was closed again.
		assertEquals(0, open.get());
		cache.remove(key);
	}
}
