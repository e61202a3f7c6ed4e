/*
 * Implements the index primary key cache on the context's current cache. Each table gets its own
 * region, named after the table plus "#PK". Entries are keyed by the string form of the unwrapped
 * key and hold the long index. Lookups can report hits to a given action metric, and clearing
 * reports to the current metrics collector when it is enabled. clearParentPk removes one key from
 * the caches above the current one.
 */
package kd.bos.xdb.sharding.indexpk;

import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.global.GlobalCache;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.ClearPKCacheSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.HitPKCacheSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 基于当前上下文缓存的索引主键缓存。
 */
public final class IndexPKLocalCache implements IndexPKCache {
	private static final String cache_key_suffix = "#PK";

	/**
	 * Used only by toString.
	 */
	private final String name;

	public IndexPKLocalCache(String name) {
		this.name = name;
	}

	@Override
	public void initCache(String tableName) {
		CacheContext.get().getCurrentCache().initCacheSize(tableName + cache_key_suffix,
				XDBConfig.get().getCachePKSize());
	}

	@Override
	public void set(String tableName, long index, Object... pks) {
		Cache cc = CacheContext.get().getCurrentCache();
		for (Object pk : pks) {
			// Using the string form makes Long 42 and String "42" share one entry; every key
			// passed in one call gets the same index.
			cc.set(tableName + cache_key_suffix, String.valueOf(unwrapPK(pk)), index);
		}
	}

	@Override
	public Long get(ActionMetric am, String tableName, Object pk) {
		// Without a metric, the lookup returns directly and records nothing.
		if (am == null) {
			return CacheContext.get().getCurrentCache().get(tableName + cache_key_suffix, String.valueOf(unwrapPK(pk)));
		}
		Long ret = CacheContext.get().getCurrentCache().get(tableName + cache_key_suffix, String.valueOf(unwrapPK(pk)));
		if (ret != null) {
			// Only hits are recorded; a miss returns null with no span.
			am.stat(new HitPKCacheSpan(tableName, pk, ret));
		}
		return ret;
	}

	@Override
	public Map<Object, Long> get(ActionMetric am, String tableName, Object... pks) {
		Cache cc = CacheContext.get().getCurrentCache();
		Map<Object, Long> ret = new HashMap<>(pks.length);
		for (Object pk : pks) {
			// The result is keyed by the caller's original pk objects, with null for misses; the
			// span below is recorded whether or not anything hit.
			ret.put(pk, cc.get(tableName + cache_key_suffix, String.valueOf(unwrapPK(pk))));
		}
		if (am != null) {
			am.stat(new HitPKCacheSpan(tableName, ret));
		}
		return ret;
	}

	@Override
	public void clear(String... tableNames) {
		Cache cc = CacheContext.get().getCurrentCache();
		for (String tableName : tableNames) {
			cc.clear(tableName + cache_key_suffix);
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new ClearPKCacheSpan(tableNames));
		}
	}

	@Override
	public void clearParentPk(String tableName, Object pk) {
		// Starts at the current cache's parent, so the current cache keeps its own entry.
		Cache parent = CacheContext.get().getCurrentCache().getParent();
		// Stops at the first ancestor whose class is GlobalCache or a supertype of it, and leaves
		// that cache untouched.
		while (!parent.getClass().isAssignableFrom(GlobalCache.class)) {
			parent.remove(tableName + cache_key_suffix, String.valueOf(unwrapPK(pk)));
			parent = parent.getParent();
		}
	}

	@Override
	public String toString() {
		return this.name;
	}

}
