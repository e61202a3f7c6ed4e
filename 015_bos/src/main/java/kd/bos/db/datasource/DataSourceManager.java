/*
 * Caches data-source groups per tenant, account and route, and builds missing ones under the
 * instance lock. A new group reuses an existing DataSourceInfo whenever another group can share
 * it. Read splitting picks among the pools of a config set with a smooth weighted balancer cached
 * per set. The status methods sum and dump every distinct pool. Lookups read the concurrent maps
 * without locking, while every group insert or removal happens inside synchronized (this).
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.extension.DBExtensionsRegister;

/**
 * 数据源组, 按 租户#账套#路由 登记。未登记的路由在首次取用时按其配置(DBExtensionsRegister)建组;
 * 连接串与用户相同的配置共用已有的连接池。
 */
class DataSourceManager {

	private final Map<String, DataSourceInfoGroup> groups = new ConcurrentHashMap<>();
	/**
	 * Balancers keyed by the sorted sharing ids of a config set. They are cleared on every
	 * destoryGroup, so the next read rebuilds them from the load factors at that time.
	 */
	private final Map<String, SmoothWeightedBalancing> splittingBalancings = new ConcurrentHashMap<>();

	/**
	 * Parameter order here is tenant, account, route, while getGroup and destoryGroup take tenant,
	 * route, account.
	 */
	private static String groupKey(String tenantId, String accountId, String routeKey) {
		return tenantId + '#' + accountId + '#' + routeKey;
	}

	void registDataSourceIfNotExists(String tenantId, String accountId, String routeKey, DBType dbType, String ip,
			int port, String db, String user, String pwd, Properties dataSourceProperties) {
		String key = groupKey(tenantId, accountId, routeKey);
		// A lock-free check comes first; the same check inside the lock stops two threads from
		// both building a group for one key.
		if (groups.containsKey(key)) {
			return;
		}
		synchronized (this) {
			if (groups.containsKey(key)) {
				return;
			}
			String url = DataSourceURLs.genURL(dbType, ip, port, db);
			// The registered config is writable, has load factor 1 and the id key#0, the same form
			// as the ids DBExtensionsRegister gives.
			DBConfig conf = new DBConfig(key + "#0", dbType, url, user, pwd, false, 1, db, dataSourceProperties);
			List<DBConfig> list = new ArrayList<>(1);
			list.add(conf);
			groups.put(key, createGroup(key, routeKey, list));
			DataSourceChangedLogger.log("regist datasource: " + key + " -> " + conf.getSharingId());
		}
	}

	DataSourceInfoGroup getGroup(String tenantId, String routeKey, String accountId) {
		String key = groupKey(tenantId, accountId, routeKey);
		DataSourceInfoGroup group = groups.get(key);
		if (group != null) {
			return group;
		}
		synchronized (this) {
			group = groups.get(key);
			if (group == null) {
				group = createGroup(key, routeKey, DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, false));
				// 没有写库的组不登记, 配置补上后可再取
				if (group.hasWriteDataSource()) {
					groups.put(key, group);
					DataSourceChangedLogger.log("create datasource group: " + key + " -> " + group);
				}
			}
			return group;
		}
	}

	private DataSourceInfoGroup createGroup(String key, String routeKey, List<DBConfig> configs) {
		List<DataSourceInfo> dss = new ArrayList<>(configs.size());
		try {
			for (DBConfig conf : configs) {
				DataSourceInfo ds = null;
				// Scans every registered group; the first DataSourceInfo that findForSharing
				// returns is reused instead of opening a new pool.
				for (DataSourceInfoGroup g : groups.values()) {
					ds = g.findForSharing(conf);
					if (ds != null) {
						break;
					}
				}
				dss.add(ds != null ? ds : new DataSourceInfo(routeKey, conf));
			}
			return new DataSourceInfoGroup(key, dss.toArray(new DataSourceInfo[dss.size()]));
		} catch (RuntimeException e) {
			// Each collected DataSourceInfo is closed once; because DataSourceInfo.close counts
			// holders, a pool shuts only if this was its last holder.
			for (DataSourceInfo ds : dss) {
				ds.close();
			}
			throw e;
		}
	}

	String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
		// Gives the route that created the pool serve(false) returns, so routes sharing one pool
		// report the same route key.
		return getGroup(tenantId, routeKey, accountId).serve(false).getRouteKey();
	}

	void destoryGroup(String tenantId, String routeKey, String accountId) {
		String key = groupKey(tenantId, accountId, routeKey);
		DataSourceInfoGroup group;
		synchronized (this) {
			group = groups.remove(key);
			// Removal and balancer reset happen under the lock, but the group is closed after it,
			// so a slow pool shutdown does not hold up other lookups.
			splittingBalancings.clear();
		}
		if (group != null) {
			DataSourceChangedLogger.log("destory datasource group: " + key);
			try {
				group.close();
			} catch (Exception e) {
				DataSourceChangedLogger.log("destory datasource group " + key + " error: " + e.getMessage());
			}
		}
	}

	/**
	 * 在这些配置(写库与可读的只读库)的数据源中按读负载权重轮询取一个
	 */
	DataSourceInfo getSplittingReadDataSourceInfo(Set<DBConfig> dbConfigSet) {
		List<DBConfig> confs = new ArrayList<>(dbConfigSet);
		// Sorting by sharing id, then by the read-only flag, makes the balancer key and index
		// order the same whatever order the set iterates in.
		confs.sort(Comparator.comparing(DBConfig::getSharingId).thenComparing(DBConfig::isReadOnly));
		List<DataSourceInfo> dss = new ArrayList<>(confs.size());
		StringBuilder key = new StringBuilder();
		for (DBConfig conf : confs) {
			// Each config takes the first shared DataSourceInfo any group holds; a config no group
			// holds is skipped and gets no weight.
			for (DataSourceInfoGroup g : groups.values()) {
				DataSourceInfo ds = g.findSharedDataSource(conf);
				if (ds != null) {
					dss.add(ds);
					key.append(ds.getDBConfig().getSharingId()).append(ds.getDBConfig().isReadOnly() ? "#r;" : "#rw;");
					break;
				}
			}
		}
		if (dss.isEmpty()) {
			throw new RuntimeException("no datasource for " + dbConfigSet);
		}
		if (dss.size() == 1) {
			return dss.get(0);
		}
		// Built once per key from the load factors at that moment, with negative factors counted
		// as 0. For factors {2, 1}, getNextIndex gives 0, 1, 0 and then repeats.
		SmoothWeightedBalancing balancing = splittingBalancings.computeIfAbsent(key.toString(), k -> {
			int[] weights = new int[dss.size()];
			int total = 0;
			for (int i = 0; i < weights.length; i++) {
				weights[i] = Math.max(0, dss.get(i).getDBConfig().getLoadFactor());
				total += weights[i];
			}
			if (total == 0) {
				// With all weights at zero, index 0 would always win, so each gets weight 1 and
				// the pools take turns.
				java.util.Arrays.fill(weights, 1);
			}
			return new SmoothWeightedBalancing(weights);
		});
		return dss.get(balancing.getNextIndex());
	}

	private Set<XDataSource> allXDataSources() {
		// The HashSet collapses a pool reachable from several groups, so it is counted once in the
		// totals.
		Set<XDataSource> set = new HashSet<>();
		for (DataSourceInfoGroup g : groups.values()) {
			set.addAll(g.getXDataSourceSet());
		}
		return set;
	}

	PoolStatus statTotalPoolStatus() {
		int active = 0;
		int max = 0;
		for (XDataSource xds : allXDataSources()) {
			active += xds.getActiveCount();
			max += xds.getMaxActive();
		}
		return new PoolStatus(active, max);
	}

	String dumpStatus(boolean withDetail) {
		return String.valueOf(dumpStatusMap(withDetail));
	}

	/**
	 * total: 连接数合计; appDataSources: 各组; withDetail 时 detail: 各连接池状态
	 */
	Map<String, Object> dumpStatusMap(boolean withDetail) {
		// A LinkedHashMap keeps the keys in the order total, appDataSources, detail.
		Map<String, Object> map = new LinkedHashMap<>();
		PoolStatus total = statTotalPoolStatus();
		Map<String, Object> totalMap = new LinkedHashMap<>();
		totalMap.put("active", total.getActive());
		totalMap.put("maxTotal", total.getMaxTotal());
		map.put("total", totalMap);
		Map<String, Object> app = new LinkedHashMap<>();
		for (Map.Entry<String, DataSourceInfoGroup> e : groups.entrySet()) {
			app.put(e.getKey(), e.getValue().toString());
		}
		map.put("appDataSources", app);
		if (withDetail) {
			map.put("detail", dumpDetailStatus());
		}
		return map;
	}

	/**
	 * 每个连接池(按名称)的状态, 见 XDataSource.getStatus
	 */
	Map<String, Map<String, Object>> dumpDetailStatus() {
		Map<String, Map<String, Object>> map = new LinkedHashMap<>();
		for (XDataSource xds : allXDataSources()) {
			map.put(xds.toString(), xds.getStatus());
		}
		return map;
	}

	static class PoolStatus {
		private final int active;
		private final int maxTotal;

		PoolStatus(int active, int maxTotal) {
			this.active = active;
			this.maxTotal = maxTotal;
		}

		int getActive() {
			return active;
		}

		int getMaxTotal() {
			return maxTotal;
		}
	}
}
