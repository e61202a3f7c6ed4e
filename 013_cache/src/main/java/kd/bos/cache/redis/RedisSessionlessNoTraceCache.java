/*
 * Only overrides isTrace to return false; the region and every command pass through to
 * RedisSessionlessCache unchanged.
 */
package kd.bos.cache.redis;

/**
 * The same cache with no trace span per command.
 */
public class RedisSessionlessNoTraceCache extends RedisSessionlessCache {

	public RedisSessionlessNoTraceCache(String region) {
		super(region);
	}

	@Override
	protected boolean isTrace() {
		return false;
	}
}
