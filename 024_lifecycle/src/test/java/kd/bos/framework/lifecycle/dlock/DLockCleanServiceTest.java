package kd.bos.framework.lifecycle.dlock;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockUtil;
import kd.bos.monitor.service.LivingServiceUtils;

/**
 * On Debian's redis-server: REDIS_URL (host:port, system property or environment).
 */
class DLockCleanServiceTest {

	@Test
	void locksOfOfflineInstancesAreReleased() {
		String url = System.getProperty("REDIS_URL", System.getenv("REDIS_URL"));
		Assumptions.assumeTrue(url != null && !url.isEmpty(), "REDIS_URL is not set");
		System.setProperty("clusterName", "lifecycletest");
		System.setProperty("DLock.redis", url);
		System.setProperty("DLock.type", "redis");

		String key = "clean/job-" + System.nanoTime();
		DLock lock = DLock.create(key, "job");
		lock.lock();
		LivingServiceUtils.alive.add(DLockUtil.getHostAddress());
		new DLockCleanService().start();
		assertNotNull(DLock.getLockInfo(key));

		LivingServiceUtils.alive.clear();
		new DLockCleanService().start();
		assertNull(DLock.getLockInfo(key));
	}
}
