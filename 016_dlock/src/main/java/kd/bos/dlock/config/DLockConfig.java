/*
 * Reads each distributed-lock setting from configuration on every call and falls back to a fixed
 * default when the key is unset. Nothing is cached, so a changed setting is seen at the next call.
 */
package kd.bos.dlock.config;

import kd.bos.dlock.DLockType;
import kd.bos.util.ConfigurationUtil;

/**
 * 分布式锁配置项
 */
public class DLockConfig {

	/**
	 * DLock.type: redis, or anything else for ZooKeeper.
	 */
	public static DLockType getDLockType() {
		// The comparison is case-sensitive against the enum name, so an unset key or a value such
		// as Redis selects ZooKeeper.
		return DLockType.redis.name().equals(ConfigurationUtil.getString("DLock.type")) ? DLockType.redis
				: DLockType.zookeeper;
	}

	/**
	 * DLock.version2: store locks under DLockFactory.DLOCK_PREFIX2 instead of DLOCK_PREFIX.
	 */
	public static boolean isdLockVersion2() {
		return ConfigurationUtil.getBoolean("DLock.version2", false);
	}

	/**
	 * Seconds the Redis "acquired" marker of a stability lock lives.
	 */
	public static int getExpireTimeout() {
		return ConfigurationUtil.getInteger("DLock.expireTimeout", 300);
	}

	/**
	 * Retries of a ZooKeeper acquire that failed with NoNodeException.
	 */
	public static int getAcquireRetryTimes() {
		return ConfigurationUtil.getInteger("DLock.acquireRetryTimes", 3);
	}

	/**
	 * How long lock() waits for another instance's Redis "acquired" marker to go.
	 */
	public static long getAcquiredTimeoutMillis() {
		return ConfigurationUtil.getLong("DLock.acquiredTimeoutMillis", 30000L);
	}

	/**
	 * DLock.useRedisAcquired: keep the stability lock's "acquired" marker in Redis instead of ZooKeeper.
	 */
	public static boolean useRedisAcquired() {
		return ConfigurationUtil.getBoolean("DLock.useRedisAcquired", false);
	}

	/**
	 * DLock.descWithThread: DLockInfo.getDesc keeps the thread part.
	 */
	public static boolean isDescWithThread() {
		return ConfigurationUtil.getBoolean("DLock.descWithThread", false);
	}
}
