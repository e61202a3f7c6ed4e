/*
 * Reads both split switches from configuration on every call, so the singleton holds no state and
 * a changed setting is seen at the next call; both are false when unset.
 */
package kd.bos.dlock.config;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether locks use their own ZooKeeper (DLock.zookeepers) and Redis (DLock.redises) servers.
 */
public class BalanceConfig {

	private static final BalanceConfig instance = new BalanceConfig();

	public static BalanceConfig get() {
		return instance;
	}

	public boolean isZkSplit() {
		return ConfigurationUtil.getBoolean("DLock.zkSplit", false);
	}

	public boolean isRedisSplit() {
		return ConfigurationUtil.getBoolean("DLock.redisSplit", false);
	}
}
