/*
 * Keeps per-table version numbers in a shared distributed "XDB" cache under keys prefixed with the
 * tenant account key, so every process reading that cache sees the same version. Mask flags,
 * however, live only in this instance's concurrent set.
 */
package kd.bos.xdb.tablemanager.tableversion;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.util.ConfigurationUtil;
import kd.bos.extension.ConcurrentHashSet;

public final class DistributeTableVersionUpdator implements TableVersionUpdator {

	/**
	 * Expiry is in minutes (default 1440) and is updated live by the configuration observer; it
	 * applies to every put and inc.
	 */
	private static int timeout = 1440;
	
	static {
		ConfigurationUtil.observeInteger("xdb.tableversion.timeout", timeout, (value) -> {
			timeout = value;
		});
	}

	private final String keyPrefix;

	private DistributeCacheHAPolicy distributeCacheHAPolicy;

	private DistributeSessionlessCache globalCache;

	private Set<String> maskSet;

	public DistributeTableVersionUpdator(String tentantAccountKey) {
		this.distributeCacheHAPolicy = new DistributeCacheHAPolicy(true, false);
		this.globalCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("XDB",
				distributeCacheHAPolicy);
		this.maskSet = new ConcurrentHashSet<String>();
		this.keyPrefix = "XDB#TableVersion#" + tentantAccountKey + '#';
	}

	@Override
	public long getLastVersion(String tableName) {
		// A missing or unparsable entry is reseeded with the current time in milliseconds, so a
		// fresh table's version starts as a timestamp rather than 0.
		String s = globalCache.get(accountTableNameKey(tableName));
		if (s != null) {
			try {
				return Long.parseLong(s);
			} catch (NumberFormatException e) {
				// unparsable cached value: fall through and reset the version
			}
		}
		long cur = System.currentTimeMillis();
		globalCache.put(accountTableNameKey(tableName), String.valueOf(cur), timeout, TimeUnit.MINUTES);
		return cur;
	}

	@Override
	public long incVersion(String tableName) {
		// The expiry is passed again on each increment, so the key's lifetime follows the
		// configured timeout.
		return globalCache.inc(accountTableNameKey(tableName), timeout, TimeUnit.MINUTES);
	}

	@Override
	public void maskIncVersion(String tableName) {
		maskSet.add(accountTableNameKey(tableName));
	}

	@Override
	public void unmaskIncVersion(String tableName) {
		maskSet.remove(accountTableNameKey(tableName));
	}

	@Override
	public boolean isMaskIncVersion(String tableName) {
		return maskSet.contains(accountTableNameKey(tableName));
	}

	private final String accountTableNameKey(String tableName) {
		return keyPrefix + tableName;
	}
}
