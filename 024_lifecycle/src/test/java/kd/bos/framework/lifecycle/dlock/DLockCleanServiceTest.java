/*
 * Runs DLockCleanService against a live Redis and checks it releases a held lock only once the
 * holder's node is registered but its living key has expired.
 */
package kd.bos.framework.lifecycle.dlock;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockUtil;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

/**
 * On Debian's redis-server: REDIS_URL (host:port, system property or environment), for the locks
 * and the living keys.
 */
class DLockCleanServiceTest {

	@Test
	void onlyLocksOfHoldersKnownGoneAreReleased() {
		String url = System.getProperty("REDIS_URL", System.getenv("REDIS_URL"));
		// Skips the test when no Redis address is given.
		Assumptions.assumeTrue(url != null && !url.isEmpty(), "REDIS_URL is not set");
		// These properties must be set before the first DLock is created, as they pick the lock
		// store and the cluster.
		System.setProperty("clusterName", "lifecycletest");
		System.setProperty("DLock.redis", url);
		System.setProperty("DLock.type", "redis");
		System.setProperty("redis.serversForCache", url);

		// A key unique per run keeps earlier runs' locks out of the checks.
		String key = "clean/job-" + System.nanoTime();
		DLock lock = DLock.create(key, "job");
		lock.lock();
		// The node entry uses the lock holder's host address, so the cleaner links the registered
		// node to this lock.
		String node = DLockUtil.getHostAddress() + ":8080";
		try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
			jedis.del(LivingKeeperUtils.clusterKey);
			// no node of the holder's host keeps living keys: not known, kept
			new DLockCleanService().start();
			assertNotNull(DLock.getLockInfo(key));

			// Registers the node with a living key valid for 60 seconds, so the holder counts as
			// alive and the lock stays.
			jedis.hset(LivingKeeperUtils.clusterKey, node, LivingKeeperUtils.PRE + "lifecycletest-1");
			jedis.setex(LivingKeeperUtils.PRE + "lifecycletest-1", 60, node);
			new DLockCleanService().start();
			assertNotNull(DLock.getLockInfo(key));

			// The node is still registered but its living key is gone, so the holder counts as
			// dead and the lock is released.
			jedis.del(LivingKeeperUtils.PRE + "lifecycletest-1");
			new DLockCleanService().start();
			assertNull(DLock.getLockInfo(key));
			// Removes the registration so later runs start from an empty cluster hash.
			jedis.del(LivingKeeperUtils.clusterKey);
		}
	}
}
