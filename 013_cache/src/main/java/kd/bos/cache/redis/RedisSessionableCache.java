/*
 * Runs the sessionless Redis cache under the region name session, but takes its Redis URL from the
 * sessionable config key and reports itself as sessionable to the parent class.
 */
package kd.bos.cache.redis;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.SessionableCacheExt;

/**
 * 基于Redis的分布式会话缓存, on the session Redis (redis.serversForSession, falling back to the
 * cache Redis).
 */
public class RedisSessionableCache extends RedisSessionlessCache implements SessionableCacheExt {

	public RedisSessionableCache() {
		super("session");
	}

	@Override
	protected String getConfigKey() {
		return CacheConfigKeys.SESSIONABLE;
	}

	@Override
	boolean isSessionable() {
		return true;
	}
}
