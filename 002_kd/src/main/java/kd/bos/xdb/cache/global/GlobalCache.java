/*
 * Root of the cache chain: it has no parent, and closing it does nothing.
 */
package kd.bos.xdb.cache.global;

import kd.bos.xdb.cache.AbstractCache;
import kd.bos.xdb.cache.Cache;

public final class GlobalCache extends AbstractCache {
	@Override
	public Cache getParent() {
		return null;
	}

	@Override
	public void close() {
	}
}
