/*
 * Reuses the split Redis store under its own config key. With a split size of Integer.MAX_VALUE,
 * any non-empty file gives (len-1)/MAX+1 = 1, so it is stored whole in part 0.
 */
package kd.bos.cache.tempfile;

/**
 * The old Redis temp-file cache (tempfile.cachetype=deprecatedRedis): each file whole in one
 * part.
 */
public class RedisTempFileCache extends SplitRedisTempFileCache {

	@Override
	protected String getConfigKey() {
		return "tempfile.redis";
	}

	@Override
	protected int getSplitSize() {
		return Integer.MAX_VALUE;
	}
}
