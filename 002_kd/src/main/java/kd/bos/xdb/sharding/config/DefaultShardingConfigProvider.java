/*
 * Keeps sharding configs in memory, keyed by table name, and also indexes main-table configs by
 * entity number. Each add, remove, replace or clear runs under the map's lock and clears the
 * strategy caches of the configs it drops. It then rebuilds a read-only snapshot of all configs
 * and the any-enabled flag, and notifies the registered listeners. getConfigs(table) resolves a
 * table to its main config plus that config's group tables, and removeConfigs uses it to drop a
 * whole group at once.
 */
package kd.bos.xdb.sharding.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;

/**
 * 默认的分库配置提供者.
 * 
 */
public class DefaultShardingConfigProvider implements ShardingConfigProvider {

	/**
	 * The key is whatever getTable() returns when the config is added, while lookups lower-case
	 * the requested name.
	 */
	private Map<String, ShardingConfig> map = new ConcurrentHashMap<>();
	
	private Map<String, MainTableConfig> entitynumberMap = new ConcurrentHashMap<>();

	private List<ShardingConfigListener> scls = new ArrayList<>();

	private String contextKey;

	/**
	 * Volatile, so readers see the flag rebuilt under the lock without taking the lock themselves.
	 */
	private volatile boolean hasEnabledShardingConfig;
	
	/**
	 * Replaced, never changed in place, on each change, so a caller iterating it sees a stable
	 * snapshot.
	 */
	private Set<ShardingConfig> configCache = Collections.emptySet();

	@Override
	public Set<ShardingConfig> getConfigs() {
		return configCache;
	}

	@Override
	public ShardingConfig getConfig(String tableName) {
		return map.get(tableName.toLowerCase());
	}
	
	@Override
	public List<ShardingConfig> getConfigs(String tableName) {
		// Matches on each config's own table value rather than on the map key, and the first match
		// in set order wins.
		Set<ShardingConfig> configSet = new HashSet<>(map.values());
        ShardingConfig sc = null;
        tableName = tableName.toLowerCase();
        for(ShardingConfig config: configSet) {
            if (config.getTable().equals(tableName)) {
            	sc = config;
            	break;
            }
        }
        List<ShardingConfig> ret = new ArrayList<>(1);
        if (sc != null) {
        	// Climbs the parent links from a child table up to its main config.
        	while(sc instanceof ChildrenTableConfig) {
        		sc = ((ChildrenTableConfig) sc).getParent();
        	}
        	if (sc == null) {
				throw new IllegalArgumentException(
						BosRes.get("bos-xdb", "DefaultShardingConfigProvider_0",
								"{0}\u672a\u627e\u5230\u4e3b\u8868\u914d\u7f6e\u3002", new Object[]{tableName}));
        	}
        	ret.add(sc);
        	// Example: main table t_main with group tables t_main and t_entry gives [t_main
        	// config, t_entry config].
        	for(String table: ((MainTableConfig)sc).getGroupTables()) {
        		ShardingConfig groupSC = map.get(table);
        		// The main table is already first in the result, so it is skipped if it appears
        		// among its own group tables. Group tables with no config are skipped too.
        		if (groupSC == null || sc == groupSC) {
        			continue;
        		}
        		ret.add(groupSC);
        	}
        }
        // Empty when no config has this table.
        return ret;
	}

	@Override
	public void addConfig(ShardingConfig sc) {
		synchronized (map) {
			map.put(sc.getTable(), sc);
			if(sc instanceof MainTableConfig) {
				entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig)sc);
			}
			// The snapshot and flag are rebuilt before listeners run, so onAdded sees the new
			// state.
			onShardingConfigChanged();
			fireOnAdded(sc);
		}
	}

	@Override
	public void addConfigs(ShardingConfig... scs) {
		synchronized (map) {
			for(ShardingConfig sc: scs) {
				map.put(sc.getTable(), sc);
				if(sc instanceof MainTableConfig) {
					entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig)sc);
				}
			}
			onShardingConfigChanged();
			fireOnAdded(scs);
		}
	}

	@Override
	public ShardingConfig removeConfig(String tableName) {
		ShardingConfig config;
		synchronized (map) {
			// Only this table's entry is removed, with its entitynumberMap entry for a main table.
			// Its group tables are left as they are.
			config = map.remove(tableName.toLowerCase());
			if (config != null) {
				config.getShardingStrategy().clearCache();
				if (config instanceof MainTableConfig) {
					entitynumberMap.remove(config.getEntitynumber());
				}
				onShardingConfigChanged();
				fireOnRemoved(config);
			}
		}
		return config;
	}
	
	@Override
	public List<ShardingConfig> removeConfigs(String tableName) {
		List<ShardingConfig> removed;
		synchronized (map) {
			// Runs inside the lock. The main config and its registered group tables are all
			// removed, and listeners get one onRemoved call that lists them all.
			removed = getConfigs(tableName);
			if (!removed.isEmpty()) {
				for(ShardingConfig sc: removed) {
					map.remove(sc.getTable());
					sc.getShardingStrategy().clearCache();
					if(sc instanceof MainTableConfig) {
						entitynumberMap.remove(sc.getEntitynumber());
					}
				}
				onShardingConfigChanged();
				fireOnRemoved(removed.toArray(new ShardingConfig[removed.size()]));
			}
		}
		return removed;
	}

	@Override
	public void clearConfig() {
		synchronized (map) {
			if (!map.isEmpty()) {
				// Copied first so the same configs can be cleared and passed to listeners after
				// the map is emptied. An empty map fires no event.
				ShardingConfig[] scs = map.values().toArray(new ShardingConfig[map.size()]);
				for (ShardingConfig sc : scs) {
					sc.getShardingStrategy().clearCache();
				}
				map.clear();
				entitynumberMap.clear();
				onShardingConfigChanged();
				fireOnRemoved(scs);
			}
		}
	}

	@Override
	public void addShardingConfigListener(ShardingConfigListener scl) {
		scls.add(scl);
	}

	@Override
	public void removeShardingConfigListener(ShardingConfigListener scl) {
		scls.remove(scl);
	}
	
	@Override
	public void setContextKey(String contextKey) {
		this.contextKey = contextKey;
	}
	
	@Override
	public String getContextKey() {
		return contextKey;
	}
	
	@Override
	public boolean hasEnabledShardingConfig() {
		return this.hasEnabledShardingConfig;
	}

	private void fireOnAdded(ShardingConfig... scs) {
		if (!scls.isEmpty()) {
			for (ShardingConfigListener scl : scls) {
				scl.onAdded(scs);
			}
		}
	}

	private void fireOnRemoved(ShardingConfig... scs) {
		if (!scls.isEmpty()) {
			for (ShardingConfigListener scl : scls) {
				scl.onRemoved(scs);
			}
		}
	}
	
	private void onShardingConfigChanged() {
		// A HashSet, so a config object stored under several keys appears only once.
		Set<ShardingConfig> set = new HashSet<>(map.values());
		boolean b = false;
		for(ShardingConfig sc: set) {
			// Stops at the first enabled config; an empty map gives false.
			if (sc.isEnabled()) {
				b = true;
				break;
			}
		}
		this.configCache = Collections.unmodifiableSet(set);
		this.hasEnabledShardingConfig = b;
	}

	@Override
	public void replaceConfigs(String tableName, ShardingConfig... scs) {
		tableName = tableName.toLowerCase();
		synchronized (map) {
			// Only the named entry is dropped. Its entitynumberMap entry stays until a new main
			// config with the same entity number overwrites it.
			ShardingConfig config = map.remove(tableName);
			if (config != null) {
				config.getShardingStrategy().clearCache();
				fireOnRemoved(config);
			}
			for(ShardingConfig sc: scs) {
				map.put(sc.getTable(), sc);
				if(sc instanceof MainTableConfig) {
					entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig)sc);
				}
			}
			// Listeners get onAdded before the snapshot and enabled flag are rebuilt, unlike in
			// addConfig.
			fireOnAdded(scs);
			onShardingConfigChanged();
		}
	}

	@Override
	public MainTableConfig getConfigByEntity(String entitynumber) {
		MainTableConfig config;
		synchronized(entitynumberMap) {
			config = entitynumberMap.get(entitynumber);
		}
		return config;
	}
}
