/*
 * Builds the system property names under which Redis server URLs are looked up.
 */
package kd.bos.cache;

/**
 * Names of the system properties that hold the Redis URLs of the caches.
 */
public class CacheConfigKeys {

	public static final String SESSIONLESS = "redis.serversForCache";

	public static final String SESSIONABLE = "redis.serversForSession";

	/**
	 * "redis.serversForCache" for the default region, "redis.serversForCache.<region>" for a
	 * named one.
	 */
	public static String getSessionlessConfigKey(String region) {
		// Null and empty both mean the default region, so no key ends in a bare dot; region "a"
		// gives redis.serversForCache.a.
		if (region == null || region.isEmpty()) {
			return SESSIONLESS;
		}
		return SESSIONLESS + '.' + region;
	}
}
