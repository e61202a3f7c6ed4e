/*
 * Exercises the ZooKeeper lock from DLockProvider against curator-test's server under root
 * /locktest. Handlers run under a lock, and node values are stored, read, listed and deleted. A
 * held lock makes a second caller time out. The 2000 ms session timeout sets the lock wait to 4000
 * ms.
 */
package kd.bos.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;

class CuratorLockerTest {

	private static TestingServer server;
	private static DLock lock;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("clusterName", "c1");
		server = new TestingServer(true);
		lock = DLockProvider.createDLock(null, server.getConnectString() + "/locktest", 2000, null);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void lockAndNodeCalls() throws Exception {
		// lock returns whatever the handler returns.
		assertEquals("done", lock.lock("/job/a", () -> "done"));
		CountDownLatch ran = new CountDownLatch(1);
		// lockAsync runs the handler on another thread; the latch waits up to 10 s for it.
		lock.lockAsync("/job/a", () -> {
			ran.countDown();
			return null;
		});
		assertTrue(ran.await(10, TimeUnit.SECONDS));

		lock.set("/job/data/x", "1");
		lock.set("/job/data/x", "2");
		// A null value is stored as empty data, so get returns an empty string rather than null.
		lock.setEphemeral("/job/data/e", null);
		assertEquals("2", lock.get("/job/data/x"));
		assertEquals("", lock.get("/job/data/e"));
		assertEquals(2, lock.getChildren("/job/data").size());
		lock.del("/job/data/x");
		assertNull(lock.get("/job/data/x"));
		// A missing parent lists no children, while deleting a missing node throws.
		assertEquals(Collections.emptyList(), lock.getChildren("/job/none"));
		assertThrows(KDException.class, () -> lock.del("/job/none"));
	}

	@Test
	void heldLockTimesOutAndFailedHandlerReleases() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// This handler keeps /rule/b held until the release latch opens.
		lock.lockAsync("/rule/b", () -> {
			held.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		});
		assertTrue(held.await(10, TimeUnit.SECONDS));
		// Without the leading slash it is the same lock; the wait is twice the session timeout.
		long t = System.currentTimeMillis();
		assertThrows(KDException.class, () -> lock.lock("rule/b", () -> "never"));
		assertTrue(System.currentTimeMillis() - t >= 4000);
		release.countDown();

		// A failing handler comes back as a KDException and still frees the lock, as the next lock
		// shows.
		assertThrows(KDException.class, () -> lock.lock("/rule/b", () -> {
			throw new IllegalStateException("handler failed");
		}));
		assertEquals("again", lock.lock("/rule/b", () -> "again"));
	}
}
