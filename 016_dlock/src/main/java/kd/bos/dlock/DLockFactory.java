/*
 * Chooses the Redis or ZooKeeper lock manager from configuration and sends lock creation, lookup
 * and forced release through it. Each manager is built lazily, once, under double-checked locking
 * on this class. Caller keys are validated and masked by DLockKeys before they reach the manager.
 * Keys in the lock info it returns are unmasked back to caller form. The root path depends on the
 * cluster name and the version-2 config flag.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

import kd.bos.api.TimeoutChecker;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.dlock.curator.CuratorLockManager;
import kd.bos.dlock.redis.RedisLockManager;
import kd.bos.exception.KDExceptionKit;

public final class DLockFactory {
	
	/**
	 * Version-one prefix "/__dlock__". DLOCK_PREFIX2 is the version-two prefix.
	 */
	public static final String DLOCK_PREFIX = "/" + AbstractDLock.dlock_prefix;
	public static final String DLOCK_PREFIX2 = "/dlock/";

	/**
	 * These are volatile so that the unsynchronized null check in the lazy initializers sees a
	 * fully constructed manager.
	 */
	private volatile static CuratorLockManager clocker;
	private volatile static RedisLockManager rlocker;

	// 锁的根路径：zk 或 redis
	public static String getRootPath(boolean zk) {
		if (zk) {
			return DLockUtil.getZKLockRootPath(DLockConfig.isdLockVersion2());
		} else {
			return DLockUtil.getRedisLockRootPath(DLockConfig.isdLockVersion2());
		}
	}

	private static DLockManager getDLockerManager() {
		return getDLockerManager(DLockConfig.getDLockType());
	}

	public static DLockManager getDLockerManager(DLockType dlockType) {
		// Any other value, null included, falls back to ZooKeeper.
		if (dlockType == DLockType.redis) {
			lazyInitRLocker();
			return rlocker;
		} else {
			lazyInitCLocker();
			return clocker;
		}
	}

	private static void lazyInitRLocker() {
		if (rlocker != null)
			return;
		synchronized (DLockFactory.class) {
			if (rlocker == null) {
				String rootPath;
				// With no cluster name the Redis root is just the version prefix. With a cluster
				// name, getRootPath puts "/<cluster>" in front of it.
				if (CrossCluster.getClusterNameForPath() != null) {
					rootPath = getRootPath(false);
				} else {
					if (DLockConfig.isdLockVersion2()) {
						rootPath = DLOCK_PREFIX2;
					} else {
						rootPath = DLOCK_PREFIX;
					}
				}
				
				String url = DLockUtil.getRedisUrl();
				rlocker = new RedisLockManager(url.trim(), rootPath);
			}
		}

	}

	private static void lazyInitCLocker() {
		if (clocker != null)
			return;
		synchronized (DLockFactory.class) {
			if (clocker == null) {
				String zookeeper = DLockUtil.getZookeeperUrl();
				String rootPath = getRootPath(true);
				try {
					// Boolean.getBoolean is true only when the system property DLock.performance
					// equals "true", ignoring case. Any other value selects stability.
					final DLockMode mode = Boolean.getBoolean("DLock.performance") ? DLockMode.performance
							: DLockMode.stability;
					clocker = new CuratorLockManager(zookeeper, rootPath, mode);
				} catch (Exception e) {
					// If construction fails, clocker stays null, so the next call tries again.
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}
		}

	}

	static DLock createDLock(String lockPath, String lockDesc, boolean reentrant) {
		TimeoutChecker.checkIfSetup();
		// Validation runs before masking and before any manager is built, so a bad key throws
		// IllegalArgumentException with no backend contact.
		DLockKeys.checkAvailable(lockPath);
		lockPath = DLockKeys.maskStoreKey(lockPath);
		return getDLockerManager().createLock(lockPath, lockDesc, reentrant);
	}

	static Map<String, DLockInfo> getAllLockInfo() {
		Map<String, DLockInfo> map = getDLockerManager().getAllLockInfo();
		// An empty map is returned as it is. Otherwise it is rebuilt under unmasked keys, and each
		// DLockInfo's key is overwritten; e.g. store key "a/@b_" becomes "a//b".
		if (!map.isEmpty()) {
			Map<String, DLockInfo> ret = new HashMap<String, DLockInfo>(map.size());
			for (Map.Entry<String, DLockInfo> entry : map.entrySet()) {
				DLockInfo lock = entry.getValue();
				String key = DLockKeys.unmaskStoreKey(entry.getKey());
				lock.setKey(key);
				ret.put(key, lock);
			}
			map = ret;
		}
		return map;
	}

	static DLockInfo getLockInfo(String key) {
		// The key must be masked the same way createDLock masked it, or the store lookup misses.
		String storeKey = DLockKeys.maskStoreKey(key);
		DLockInfo ret = getDLockerManager().getLockInfo(storeKey);
		if (ret != null) {
			ret.setKey(key);
		}
		return ret;
	}

	static void forceUnlock(String... keys) {
		// The caller's array is masked in place, so after the call it holds store keys.
		for (int i = 0; i < keys.length; i++) {
			keys[i] = DLockKeys.maskStoreKey(keys[i]);
		}
		getDLockerManager().forceUnlock(keys);
	}

	static void forceClear(String... keys) {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = DLockKeys.maskStoreKey(keys[i]);
		}
		getDLockerManager().forceClear(keys);
	}
}
