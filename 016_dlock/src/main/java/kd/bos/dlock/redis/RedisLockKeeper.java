/*
 * Keeps Redis locks alive while they are held. Lockers register with keep and leave with unkeep,
 * and one daemon thread checks them every 5000 ms after a first delay of 5000 ms. The set is
 * backed by a ConcurrentHashMap, so other threads may add and remove lockers while a check runs.
 */
package kd.bos.dlock.redis;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 看护线程：持有中的 Redis 锁在过期前延期
 */
class RedisLockKeeper {

	private static final Logger log = LoggerFactory.getLogger(RedisLockKeeper.class);

	private static final long CHECK_INTERVAL = 5000;

	private static final Set<RedisLocker> lockers = Collections.newSetFromMap(new ConcurrentHashMap<>());

	private static final ScheduledExecutorService keeper = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "DLock-RedisLockKeeper");
		t.setDaemon(true);
		return t;
	});

	static {
		keeper.scheduleWithFixedDelay(RedisLockKeeper::touchAll, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
	}

	static void keep(RedisLocker locker) {
		lockers.add(locker);
	}

	static void unkeep(RedisLocker locker) {
		lockers.remove(locker);
	}

	private static void touchAll() {
		for (RedisLocker locker : lockers) {
			// Example: with an expire time of 30000, renewal starts once pttl drops below 20000,
			// and a failed renewal removes the locker.
			try {
				// Renew once a third of the expiry has passed; a vanished key is no longer kept.
				if (locker.pttl() < locker.getExpireTime() * 2 / 3 && !locker.touchExpire()) {
					lockers.remove(locker);
				}
			} catch (Exception e) {
				// Only logs; the locker stays registered and is checked again next round.
				log.warn("dlock keep alive failed", e);
			}
		}
	}
}
