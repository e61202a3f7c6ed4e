/*
 * Static getters that read each db.pktemp setting through ConfigurationUtil, with a default, so a
 * changed setting shows up on the next call.
 */
package kd.bos.db.temptable.pk.config;

import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.util.ConfigurationUtil;

/**
 * Settings of the old PK temp table pool (db.pktemp.*), read on every call.
 */
public class PKTempTableConfig {
	private PKTempTableConfig() {
	}

	public static PKTempTableRegistry.RegistryType getRegistryType() {
		String type = ConfigurationUtil.getString("db.pktemp.registry", "db");
		// Only "zookeeper", in any case, picks zookeeper: "ZooKeeper" does, while any other value,
		// such as "redis", falls back to db.
		return "zookeeper".equalsIgnoreCase(type) ? PKTempTableRegistry.RegistryType.zookeeper : PKTempTableRegistry.RegistryType.db;
	}

	public static boolean isNoPool() {
		return ConfigurationUtil.getBoolean("db.pktemp.nopool", false);
	}

	public static boolean isTempWithIndex() {
		return ConfigurationUtil.getBoolean("db.pktemp.withindex", true);
	}

	public static int getClearIntervalMinute() {
		return ConfigurationUtil.getInteger("db.pktemp.clearservice.interval_minute", 10);
	}

	public static int getTimeoutMinute() {
		return ConfigurationUtil.getInteger("db.pktemp.timeout_minute", 60);
	}

	public static int getBigStringLength() {
		// The default of 255 matches the key length that PKTempTableType gives for PK_BIGSTRING.
		return ConfigurationUtil.getInteger("db.pktemp.big_string_length", 255);
	}

	public static int getClearStartupDelayMinute() {
		return ConfigurationUtil.getInteger("db.pktemp.clearservice.startup_delay_minute", 5);
	}

	public static int getPoolMaxTotal() {
		// By default the pool holds at most 1000 tables in all, at most 100 idle, and keeps none
		// idle.
		return ConfigurationUtil.getInteger("db.pktemp.pool.maxTotal", 1000);
	}

	public static int getPoolMaxIdle() {
		return ConfigurationUtil.getInteger("db.pktemp.pool.maxIdle", 100);
	}

	public static int getPoolMinIdle() {
		return ConfigurationUtil.getInteger("db.pktemp.pool.minIdle", 0);
	}

	public static long getPoolMaxWait() {
		return ConfigurationUtil.getLong("db.pktemp.pool.maxWait", 30000L);
	}

	public static int getReleaseThread() {
		return ConfigurationUtil.getInteger("db.pktemp.release_thread", 1);
	}
}
