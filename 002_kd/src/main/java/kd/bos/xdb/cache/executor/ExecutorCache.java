/*
 * A TX-style cache that, when sitting directly on the global cache, flushes into it on close. When
 * nested under another layer, it merges only into its parent.
 */
package kd.bos.xdb.cache.executor;

import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.global.GlobalCache;
import kd.bos.xdb.cache.tx.TXCache;
import kd.bos.xdb.util.Closeable;

public class ExecutorCache extends TXCache {
	public ExecutorCache(Cache parent, Closeable onClosed) {
		super(parent, onClosed);
	}

	@Override
	protected final boolean currentIsTXBound() {
		return getParent() instanceof GlobalCache; // 当前为最外层 Executor Cache 时，需要把缓存刷入到全局下。以便共享或减少缓存 miss
	}
}
