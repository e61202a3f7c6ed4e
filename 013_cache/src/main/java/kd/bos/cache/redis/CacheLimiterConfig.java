/*
 * Read anew on every call: unset means on, and once set, any value other than true, in any case,
 * turns the limits off.
 */
package kd.bos.cache.redis;

/**
 * Switch of the per-thread Redis limits of CacheLimiter.
 */
public class CacheLimiterConfig {

	public static boolean isLimit() {
		return Boolean.parseBoolean(System.getProperty("redisCache.limit.enable", "true"));
	}
}
