package kd.bos.dlock.redis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockUtil;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * Redis 分布式锁管理：锁为 rootPath + 账套 + key 的 hash
 */
public class RedisLockManager implements DLockManager {

	private final String rootPath;
	private final Supplier<JedisClient> jedisCreator;

	/**
	 * The re-entrant holds of this thread, by full lock key.
	 */
	private final ThreadLocal<Map<String, ReentrantDLock>> reentrants = ThreadLocal.withInitial(HashMap::new);

	public RedisLockManager(String url, String rootPath) {
		this.rootPath = rootPath;
		this.jedisCreator = () -> RedisFactory.getJedisClient(url);
	}

	@Override
	public DLock createLock(String lockPath, String lockDesc, boolean reentrant) {
		RedisLocker locker = new RedisLocker(jedisCreator, jedisCreator, lockPath, lockDesc, rootPath);
		if (reentrant) {
			Map<String, ReentrantDLock> map = reentrants.get();
			locker.setReentrantDLock(map.computeIfAbsent(DLockUtil.getFullPath(rootPath, lockPath), k -> new ReentrantDLock(map)));
		}
		return locker;
	}

	@Override
	public Map<String, DLockInfo> getAllLockInfo() {
		try (JedisClient jedis = jedisCreator.get()) {
			return RedisLocker.getAllLockInfo(jedis, rootPath);
		}
	}

	@Override
	public DLockInfo getLockInfo(String storeKey) {
		try (JedisClient jedis = jedisCreator.get()) {
			return RedisLocker.getLockInfo(jedis, storeKey, rootPath);
		}
	}

	@Override
	public void forceUnlock(String... keys) {
		try (JedisClient jedis = jedisCreator.get()) {
			RedisLocker.forceUnlock(jedis, rootPath, keys);
		}
	}

	@Override
	public void forceClear(String... keys) {
		try (JedisClient jedis = jedisCreator.get()) {
			RedisLocker.forceClear(jedis, rootPath, keys);
		}
	}

	/**
	 * How many times one thread holds a lock key; the Redis lock is taken at the first hold and
	 * given back at the last release.
	 */
	public static class ReentrantDLock {

		private final Map<String, ReentrantDLock> owner;
		private int refs;

		ReentrantDLock(Map<String, ReentrantDLock> owner) {
			this.owner = owner;
		}

		public boolean canRelease() {
			return refs <= 0;
		}

		public void incRef() {
			refs++;
		}

		public void decRef() {
			refs--;
		}

		public void release(String lockKey) {
			owner.remove(lockKey, this);
		}

		/**
		 * The thread's count for lockKey now: this one, put back if release took it out, unless
		 * another locker of the key registered its own meanwhile.
		 */
		ReentrantDLock current(String lockKey) {
			return owner.computeIfAbsent(lockKey, k -> this);
		}
	}
}
