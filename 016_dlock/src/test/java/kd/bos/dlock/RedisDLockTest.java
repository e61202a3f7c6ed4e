/*
 * Runs the same DLock checks against a Redis server given by REDIS_URL, with DLock.type=redis
 * selecting the Redis backend. Each key ends in System.nanoTime(), so a run never meets entries
 * left in Redis by an earlier one. takenElsewhere, which CuratorDLockTest also uses, decides
 * whether a key is held by trying it on another thread.
 */
package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * DLock on Debian's redis-server: REDIS_URL (host:port, system property or environment).
 */
class RedisDLockTest {

	@BeforeEach
	void useRedis() {
		String url = System.getProperty("REDIS_URL", System.getenv("REDIS_URL"));
		// This is an assumption, so without a server address every test is skipped rather than
		// failed.
		Assumptions.assumeTrue(url != null && !url.isEmpty(), "REDIS_URL is not set");
		System.setProperty("clusterName", "dlocktest");
		System.setProperty("DLock.redis", url);
		System.setProperty("DLock.type", "redis");
	}

	/**
	 * Tries the key from another thread for the given time, and gives it back when taken.
	 */
	static boolean takenElsewhere(String key, long timeout) throws Exception {
		// The attempt runs on a pool thread, so it does not share this thread's re-entrant holds.
		// unlock is called whether or not the try succeeded, which relies on unlocking an unheld
		// lock leaving the real holder's lock in place.
		return CompletableFuture.supplyAsync(() -> {
			DLock other = DLock.create(key);
			boolean taken = other.tryLock(timeout);
			other.unlock();
			return taken;
		}).get();
	}

	@Test
	void keyIsHeldOnceAtATime() throws Exception {
		String key = "redis/job-" + System.nanoTime();
		try (DLock lock = DLock.create(key, "job")) {
			lock.lock();
			assertFalse(takenElsewhere(key, 1));
			DLockInfo info = DLock.getLockInfo(key);
			assertEquals("job", info.getDesc());
			assertEquals(DLockUtil.getHostAddress(), info.getInstance());
			// A positive remaining time to live shows the Redis entry was written with an expiry.
			assertTrue(info.getPttl() > 0);
		}
		assertTrue(takenElsewhere(key, 1));
		assertNull(DLock.getLockInfo(key));
	}

	@Test
	void reentrantLockCountsHoldsOfOneThread() throws Exception {
		String key = "redis/reentrant-" + System.nanoTime();
		DLock first = DLock.createReentrant(key);
		DLock second = DLock.createReentrant(key);
		first.lock();
		assertTrue(first.tryLock());
		assertTrue(second.tryLock());
		first.unlock();
		second.unlock();
		// Counts so far are first 2 and second 1. After one unlock each, first still holds one
		// count, so the key stays taken.
		assertFalse(takenElsewhere(key, 1));
		// a failed try does not count as a hold of the other thread
		assertFalse(CompletableFuture.supplyAsync(() -> {
			DLock other = DLock.createReentrant(key);
			return other.tryLock() || other.tryLock();
		}).get());
		first.unlock();
		assertTrue(takenElsewhere(key, 1));
		// an inner holder that unlocks and then closes gives back its own hold only
		first.lock();
		try (DLock inner = DLock.createReentrant(key)) {
			assertTrue(inner.tryLock());
			inner.unlock();
		}
		assertFalse(takenElsewhere(key, 1));
		first.unlock();
		assertTrue(takenElsewhere(key, 1));
		// a non-reentrant lock is not taken again by the same thread
		try (DLock plain = DLock.create(key)) {
			assertTrue(plain.tryLock());
			// A non-reentrant Redis lock answers a second try on the same thread with false, where
			// ZooKeeper's stable mode throws.
			assertFalse(plain.tryLock());
		}
	}

	@Test
	void unlockByNonOwnerAndTimeoutLeaveTheLockHeld() throws Exception {
		String key = "redis/owner-" + System.nanoTime();
		try (DLock lock = DLock.create(key)) {
			lock.lock();
			DLock other = DLock.create(key);
			other.unlock();
			assertFalse(takenElsewhere(key, 1));
			long start = System.currentTimeMillis();
			assertFalse(other.tryLock(300));
			assertTrue(System.currentTimeMillis() - start >= 300);
			other.unlock();
			// The timed-out wait removed itself from the waiter count it had registered.
			assertEquals(0, DLock.getLockInfo(key).getWaitingLocks());
			assertFalse(takenElsewhere(key, 1));
		}
		assertTrue(takenElsewhere(key, 1));
	}

	@Test
	void anInterruptedWaitLeavesNoHoldBehind() throws Exception {
		String key = "redis/interrupt-" + System.nanoTime();
		try (DLock lock = DLock.create(key)) {
			lock.lock();
			// The thread is interrupted before waiting, so the timed try throws and the interrupt
			// flag is kept. A plain try afterwards must then fail, because the failed wait left no
			// hold that would count as a re-entry.
			assertFalse(CompletableFuture.supplyAsync(() -> {
				Thread.currentThread().interrupt();
				assertThrows(RuntimeException.class, () -> DLock.createReentrant(key).tryLock(500));
				assertTrue(Thread.interrupted());
				return DLock.createReentrant(key).tryLock();
			}).get());
			// The interrupted waiter is not left in the waiter count either.
			assertEquals(0, DLock.getLockInfo(key).getWaitingLocks());
		}
	}

	@Test
	void forceUnlockFreesAHeldLock() throws Exception {
		String key = "redis//force-" + System.nanoTime();
		DLock lock = DLock.create(key);
		lock.lock();
		// forceUnlock frees the key even though its owner never unlocked. The owner's later unlock
		// must not throw.
		DLock.forceUnlock(key);
		assertTrue(takenElsewhere(key, 1));
		lock.unlock();
	}

	@Test
	void forceClearDropsAWaiterThatIsGone() throws Exception {
		String key = "redis/clear-" + System.nanoTime();
		DLock lock = DLock.create(key);
		lock.lock();
		// a waiter that registered and then died never takes its count back
		try (JedisClient jedis = RedisFactory.getJedisClient(System.getProperty("DLock.redis"))) {
			// Raises waitingLocks in the lock's Redis hash directly, as a waiter that died after
			// registering would leave it.
			jedis.hincrBy(DLock.getLockInfo(key).getStorePath(), "waitingLocks", 1);
		}
		// forceClear must return despite the phantom waiter. The preemptive timeout fails the test
		// instead of letting it hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> DLock.forceClear(key));
		// The lock's Redis entry is gone, with no info left to read.
		assertNull(DLock.getLockInfo(key));
		assertTrue(takenElsewhere(key, 1));
		lock.unlock();
	}
}
