/*
 * An executor cache that reads only its own entries, without falling back to parents. On close it
 * flushes recursively through nested parents toward the global cache.
 */
package kd.bos.xdb.cache.executor.temp;

import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.executor.ExecutorCache;
import kd.bos.xdb.util.Closeable;

public final class MoveShardingDataTempCache extends ExecutorCache {
	public MoveShardingDataTempCache(Cache parent, Closeable onClosed) {
		super(parent, onClosed);
	}

	/** 只读取当前缓存中的数据，不回退到父缓存 */
	@Override
	public Object get(String type, Object key) {
		return getTypeMap(type).get(key);
	}

	@Override
	protected boolean isFlushRecursive() {
		return true;
	}
}
