/*
 * Exercises DLock against a ZooKeeper server run inside the test JVM, started once for the class
 * on a free port. DLock.zookeeper points at it with a /kdtest path, and clearing DLock.type before
 * each test keeps DLock on ZooKeeper. Whether a key is held is judged by
 * RedisDLockTest.takenElsewhere, which tries the key from another thread. So "held" here means
 * another thread cannot take it.
 */
package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DLock on an in-process ZooKeeper server, in the default stability mode.
 */
class CuratorDLockTest {

	private static ServerCnxnFactory server;

	@BeforeAll
	static void startZooKeeper() throws Exception {
		File dir = Files.createTempDirectory("dlock016").toFile();
		// Port 0 lets the system pick a free port, read back through getLocalPort. 60 is the
		// connection limit.
		server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		// 2000 is the tick time in milliseconds, and the temp directory holds both snapshots and
		// logs.
		server.startup(new ZooKeeperServer(dir, dir, 2000));
		System.setProperty("DLock.zookeeper", "127.0.0.1:" + server.getLocalPort() + "/kdtest");
	}

	@AfterAll
	static void stopZooKeeper() {
		server.shutdown();
	}

	@BeforeEach
	void useZooKeeper() {
		System.setProperty("clusterName", "dlocktest");
		System.clearProperty("DLock.type");
	}

	@Test
	void keyIsHeldOnceAtATime() throws Exception {
		String key = "zk/job";
		try (DLock lock = DLock.create(key, "job")) {
			lock.lock();
			// The key is held by this thread, so a 200 ms try from elsewhere must fail.
			assertFalse(RedisDLockTest.takenElsewhere(key, 200));
			DLockInfo info = DLock.getLockInfo(key);
			assertEquals("job", info.getDesc());
			assertEquals(info.toString(), DLock.getAllLockInfo().get(key).toString());
		}
		assertTrue(RedisDLockTest.takenElsewhere(key, 10000));
		assertNull(DLock.getLockInfo(key));
	}

	@Test
	void reentrantLockCountsHoldsOfOneThread() throws Exception {
		String key = "zk/reentrant";
		DLock first = DLock.createReentrant(key);
		DLock second = DLock.createReentrant(key);
		first.lock();
		// first now holds two counts and second one, three in all on the same key for this thread.
		assertTrue(first.tryLock());
		assertTrue(second.tryLock());
		first.unlock();
		first.unlock();
		// After first's two unlocks, second's count still keeps the ZooKeeper lock.
		assertFalse(RedisDLockTest.takenElsewhere(key, 100));
		second.unlock();
		assertTrue(RedisDLockTest.takenElsewhere(key, 10000));
		// an inner holder that unlocks and then closes gives back its own hold only
		first.lock();
		try (DLock inner = DLock.createReentrant(key)) {
			assertTrue(inner.tryLock());
			inner.unlock();
		}
		// The inner locker's unlock followed by close gives back one count only, so first still
		// holds the key.
		assertFalse(RedisDLockTest.takenElsewhere(key, 100));
		first.unlock();
		assertTrue(RedisDLockTest.takenElsewhere(key, 10000));
		// a stable, non-reentrant lock refuses a second acquire
		try (DLock plain = DLock.create(key)) {
			plain.lock();
			// In the default stable mode, acquiring again on the same non-reentrant object throws
			// rather than returning false.
			assertThrows(IllegalStateException.class, plain::tryLock);
		}
	}

	@Test
	void unlockByNonOwnerAndTimeoutLeaveTheLockHeld() throws Exception {
		String key = "zk/owner";
		try (DLock lock = DLock.create(key)) {
			lock.lock();
			DLock other = DLock.create(key).fastMode();
			// other never acquired, so its unlock does nothing. It cannot release the lock held
			// through lock.
			other.unlock();
			long start = System.currentTimeMillis();
			assertFalse(other.tryLock(300));
			// A failed timed try waits out its whole timeout before returning false.
			assertTrue(System.currentTimeMillis() - start >= 300);
			other.unlock();
			assertFalse(RedisDLockTest.takenElsewhere(key, 100));
		}
		assertTrue(RedisDLockTest.takenElsewhere(key, 10000));
	}

	@Test
	void forceUnlockFreesAHeldLockAndInvalidKeysAreRefused() throws Exception {
		// A doubled slash is accepted as a key, while ".." is refused when the lock is created.
		String key = "zk//force";
		DLock lock = DLock.create(key);
		lock.lock();
		DLock.forceUnlock(key);
		assertTrue(RedisDLockTest.takenElsewhere(key, 10000));
		assertThrows(IllegalArgumentException.class, () -> DLock.create(".."));
	}
}
