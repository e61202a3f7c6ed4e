/*
 * Maps string sharding keys to numeric sharding indexes stored in a per-table map table, and
 * caches those pairs per context key and table. Callers obtain instances through get(). Lookups go
 * through _queryShardingIndex, which reloads the whole map table when the current ShardingContext
 * has not loaded it yet or the key is not cached. getOrSetShardingIndex assigns an unknown key the
 * current maximum index plus one under a distributed lock, and inserts that row in its own
 * transaction. A full load replaces both caches and records the table version, so later cached
 * reads are served only while that version still matches.
 */
package kd.bos.xdb.sharding.strategy.map;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.index.ClearIndexMapCacheSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.spare.FullLoadIndexMapSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.spare.HitIndexMapCacheSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.spare.InsertIndexMapSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.spare.QueryLikeIndexMapSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.spare.QueryMaxIndexMapSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public final class ShardingIndexMap implements XDBLogable {
	
	/**
	 * Registry of instances, keyed by "contextKey#lowercasedTable", so each context and table pair
	 * gets one shared instance.
	 */
	private static Map<String, ShardingIndexMap> tableMap = new ConcurrentHashMap<>();
	
	public static ShardingIndexMap get(final String table) {
		String ltable = table.toLowerCase();
		String key = ShardingEngineFactory.get().getShardingConfigProvider().getContextKey() + '#' + ltable;
		ShardingIndexMap ret = tableMap.get(key);
		// The plain get is the fast path for existing entries. When callers race, computeIfAbsent
		// still creates only one instance for the key.
		return ret != null ? ret : tableMap.computeIfAbsent(key, _k -> new ShardingIndexMap(ltable));
	}
	
	private final String table;
	private final String mapTable;
	private final String insertShardingIndexSQL;
	private final String queryAllShardingMapTablesSQL;
	private final String queryMaxShardingIndexSQL;
	private final int batchSize = XDBConfig.get().getQueryIndexBatchSize();
	/**
	 * Starts as a separate map from indexMap. After a full load both fields refer to the same map,
	 * which is why setCache and clear check identity before writing a second time.
	 */
	private Map<String, Long> globalIndexMap = new ConcurrentHashMap<>();
	/**
	 * Table version seen at the last full load, compared with the table manager's last version to
	 * decide whether the caches may be reused.
	 */
	private AtomicLong version = new AtomicLong(0);
	private Map<String, Long> indexMap = new ConcurrentHashMap<>();
	
	private ShardingIndexMap(final String table) {
		this.table = table;
		mapTable = TableName.of(table).getMapTable();
		insertShardingIndexSQL = KSQL
				.dialect(NoShardingHint.genNoShardingSQL("insert into " + mapTable + "(fkey,findex) values (?,?)"));
		queryAllShardingMapTablesSQL = KSQL
				.dialect(NoShardingHint.genNoShardingSQL("select fkey,findex from " + mapTable));
		queryMaxShardingIndexSQL = KSQL
				.dialect(NoShardingHint.genNoShardingSQL("select max(findex) from " + mapTable));
	}
	
	public void setCache(final String key, final Long index) {
		indexMap.put(key, index);
		if (globalIndexMap != indexMap) {
			globalIndexMap.put(key, index);
		}
	}
	
	public void clear() {
		indexMap.clear();
		if (globalIndexMap != indexMap) {
			globalIndexMap.clear();
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new ClearIndexMapCacheSpan(mapTable));
		}
	}
	
	@Override
	public String toString() {
		return table;
	}
	
	public Long getOrSetShardingIndex(final String key) {
		Long index = _queryShardingIndex(key);
		if (index != null) {
			return index;
		}
		// When the context does not allow generating indexes, an unknown key yields null.
		if (ShardingContext.get().shouldGenShardingIndex()) {
			try {
				// The lock name is per table. The key is looked up again inside the lock because
				// another holder may have inserted it while this thread waited.
				return DLock.lock("/xdb/getOrSetShardingIndex/" + table, () -> {
					Long index2 = _queryShardingIndex(key);
					if (index2 == null) {
						// For example, a maximum of 4 gives 5, and an empty map table (maximum -1)
						// gives 0.
						index2 = _queryMaxShardingIndex(key) + 1;
						_insertShardingIndex(key, index2);
					}
					return index2;
				});
			} catch (Exception e) {
				// If the lock or the insert fails, the key may still have been stored in the
				// meantime, so it is checked once more before the wrapped exception is rethrown.
				index = _queryShardingIndex(key);
				if (index != null) {
					return index;
				} else {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		return null;
	}
	
	public long[] queryShardingIndexEq(final String... eqKeys) {
		// The set merges keys that share an index, and keys that are not found are skipped, so the
		// result can be shorter than eqKeys or empty.
		Set<Long> ret = new HashSet<>(4);
		for (String key : eqKeys) {
			Long index = _queryShardingIndex(key);
			if (index != null) {
				ret.add(index);
			}
		}
		return ArrayUtil.toArray(ret);
	}
	
	public Map<String, Long> queryShardingIndexLike(Object... likeKeys) {
		if (likeKeys.length != 1) {
			// drop duplicate keys
			likeKeys = new HashSet<>(Arrays.asList(likeKeys)).toArray();
		}
		Map<String, Long> ret = new HashMap<>(32);
		final String _sql1 = "select distinct fkey,findex from " + mapTable + " where ";
		// Each batch of up to batchSize patterns becomes one query whose like predicates are
		// joined with "or". For example, three keys give "fkey like ? or fkey like ? or fkey like
		// ?".
		for (Object[] segLikeKeys : ArrayUtil.split(likeKeys, batchSize)) {
			StringBuilder sql = new StringBuilder(KSQL.dialect(NoShardingHint.genNoShardingSQL(_sql1)));
			if (segLikeKeys.length == 1) {
				sql.append("fkey like ?");
			} else {
				final int n = segLikeKeys.length;
				for (int i = 0; i < n; ++i) {
					if (i > 0) {
						sql.append(" or ");
					}
					sql.append("fkey like ?");
				}
			}
			try (XDBManageContext xm = XDB.get().withManageContext();
					ResultSet rs = XDB.get().query(sql.toString(), segLikeKeys)) {
				while (rs.next()) {
					String key;
					Long index;
					ret.put(key = rs.getString(1), index = rs.getLong(2));
					// Matches are added to indexMap only. globalIndexMap gets them only when it is
					// the same map.
					indexMap.put(key, index);
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new QueryLikeIndexMapSpan(mapTable, likeKeys, ret));
		}
		return ret;
	}
	
	public Map<String, Long> queryAllShardingMapTables(final boolean useCache) {
		final long lastVersion = XDBConfig.getTableManager().getTableVersionUpdator().getLastVersion(table);
		// The caches are reused only when the caller asks for it and no version change has been
		// recorded since the last full load.
		if (useCache && version.get() == lastVersion) {
			final ShardingContext sc = ShardingContext.get();
			if (sc.isMapTableLoaded()) {
				return indexMap;
			}
			// The shared global cache is used only if it is non-empty and ExtContext does not
			// report the current statement's SQL as written in this transaction.
			if (!globalIndexMap.isEmpty() && !ExtContext
					.writtenInTX(MetricsCollector.getCurrent().sqlFeature().getSql())) {
				return globalIndexMap;
			}
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		try (XDBManageContext xm = XDB.get().withManageContext();
				ResultSet rs = XDB.get().query(queryAllShardingMapTablesSQL)) {
			// The rows are loaded into a fresh map that is then swapped into both fields, rather
			// than refilling the existing maps in place.
			Map<String, Long> ret = new ConcurrentHashMap<>(256);
			while (rs.next()) {
				ret.put(rs.getString(1), rs.getLong(2));
			}
			this.indexMap = ret;
			globalIndexMap = ret;
			version.set(lastVersion);
			// Marks the context as loaded so that later lookups read indexMap instead of
			// reloading.
			ShardingContext.get().setMapTableLoaded(true);
			if (mc.isActionMetricEnabled()) {
				mc.actionMetric().stat(new FullLoadIndexMapSpan(mapTable, ret));
			}
			return ret;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	private long _queryMaxShardingIndex(final String key) {
		MetricsCollector mc = MetricsCollector.getCurrent();
		try (XDBManageContext xm = XDB.get().withManageContext();
				ResultSet rs = XDB.get().query(queryMaxShardingIndexSQL)) {
			rs.next();
			// max() returns SQL NULL on an empty table, which maps to -1 so that the first index
			// becomes 0.
			long maxValue = rs.getObject(1) != null ? rs.getLong(1) : -1;
			if (mc.isActionMetricEnabled()) {
				mc.actionMetric().stat(new QueryMaxIndexMapSpan(mapTable, maxValue));
			}
			return maxValue;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	private Long _queryShardingIndex(final String key) {
		final ShardingContext sc = ShardingContext.get();
		// The first lookup in a context always forces a full reload, bypassing the version check.
		if (!sc.isMapTableLoaded()) {
			return queryAllShardingMapTables(false).get(key);
		}
		
		Long ret = indexMap.get(key);
		if (ret == null) {
			// A cache miss also triggers a full reload, so every lookup of a key that is absent
			// reads the whole map table.
			return queryAllShardingMapTables(false).get(key);
		} else if (ret != null) {
			MetricsCollector mc = MetricsCollector.getCurrent();
			if (mc.isActionMetricEnabled()) {
				mc.actionMetric().stat(new HitIndexMapCacheSpan(mapTable, ret));
			}
		}
		return ret;
	}
	
	private void _insertShardingIndex(final String key, final long shardingIndex) {
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new InsertIndexMapSpan(mapTable, key, shardingIndex));
		}
		// insert in its own transaction
		try (XDBExternal xdbe = XDBExternal.requiresNew("xdb._insertShardingIndex")) {
			xdbe.execute(this.insertShardingIndexSQL, new Object[] { key, shardingIndex });
			indexMap.put(key, shardingIndex);
		}
	}
	
	/**
	 * Returns the live shared map that the cache methods read and write.
	 */
	public Map<String, Long> getGlobalIndexMap() {
		return globalIndexMap;
	}
}
