/*
 * Runs the ID service against an in-process ZooKeeper from curator-test. Every service reads its
 * settings while id.zookeeper points at a root of its own. Services that share a root therefore
 * compete for one set of worker ids, as the nodes of one cluster do, while the static ID facade
 * stays on /facade. Created services are kept in one list and closed after all tests, before the
 * server stops.
 */
package kd.bos.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.lock.DLock;
import kd.bos.lock.DLockProvider;

class IDServiceTest {

	private static TestingServer server;
	private static final List<IDServiceImpl> services = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Set before any settings are built, so all services read the same cluster name.
		System.setProperty("clusterName", "c1");
		server = new TestingServer(true);
		System.setProperty("id.zookeeper", server.getConnectString() + "/facade");
		System.setProperty("id.session.timeout", "1000");
	}

	@AfterAll
	static void stop() throws Exception {
		for (IDServiceImpl s : services) {
			s.close();
		}
		server.close();
	}

	/** The settings of a service of its own ZooKeeper root, as another node of the cluster. */
	private static IDServiceConf conf(String root, int workers, IDClockBackStrategy strategy, int maxWorkers) {
		// The property is switched only while IDServiceConf2ZK reads it and then set back, so
		// later facade calls still use /facade.
		System.setProperty("id.zookeeper", server.getConnectString() + "/" + root);
		IDServiceConf conf = IDServiceConf2ZK.conf();
		System.setProperty("id.zookeeper", server.getConnectString() + "/facade");
		conf.groupWorkers = workers;
		conf.clockBackStrategy = strategy;
		conf.maxWorkerCount = maxWorkers;
		return conf;
	}

	private static IDServiceImpl service(String root, int workers, IDClockBackStrategy strategy, int maxWorkers) {
		return service(conf(root, workers, strategy, maxWorkers));
	}

	private static IDServiceImpl service(IDServiceConf conf) {
		IDServiceImpl s = (IDServiceImpl) IDServiceClient.createIDService(conf);
		// Kept so that stop() closes every service before the server goes.
		services.add(s);
		return s;
	}

	private static long workerOf(long id) {
		// Drops the sequence bits and keeps the worker bits; for (1000L << 22) | (5L << 12) this
		// gives 5, with 12 sequence bits and a mask of 1023.
		return (id >>> IDGenner.SEQUENCE_BITS) & (IDGenner.MAX_WORKER_COUNT - 1);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms up to 300 times, about 30 s, then asserts once more so that a
		// condition never met fails the test.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	void idFacadeGivesIdsTimesAndRanges() {
		long before = System.currentTimeMillis();
		long id = ID.genLongId();
		String sid = ID.genStringId();
		Set<Long> batch = new HashSet<>();
		for (long l : ID.genLongIds(1000)) {
			batch.add(l);
		}
		assertEquals(1000, batch.size());
		assertEquals(3, ID.genStringIds(3).length);
		// A later id is larger, so the string id made second parses above the long id.
		assertTrue(ID.toLongId(sid) > id);
		long created = ID.getCreateTime(sid).getTime();
		assertTrue(created >= before && created <= System.currentTimeMillis());
		IDRange today = ID.getIDRangeOfDay(new Date());
		assertTrue(today.getMinId() <= id && id <= today.getMaxId());
		assertTrue(ID.getIDRangeOfDay(new Date(before - 86400000L)).getMaxId() < today.getMinId());
	}

	@Test
	void workersLeaseDistinctIdsAndIdsStayUnique() throws Exception {
		IDServiceImpl a = service("unique", 3, IDClockBackStrategy.abandon_then_restart, 1024);
		IDServiceImpl b = service("unique", 2, IDClockBackStrategy.abandon_then_restart, 1024);
		Set<Integer> workerIds = new HashSet<>();
		for (IDServiceImplWorker w : a.getAllWorkerList()) {
			workerIds.add(w.getWorkerId());
		}
		for (IDServiceImplWorker w : b.getAllWorkerList()) {
			workerIds.add(w.getWorkerId());
		}
		// Five workers on one root lease exactly the ids 0 to 4, none twice.
		assertEquals(Set.of(0, 1, 2, 3, 4), workerIds);

		Set<Long> ids = ConcurrentHashMap.newKeySet();
		Set<Long> seenWorkers = ConcurrentHashMap.newKeySet();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// Eight threads, alternating the two services, take 5000 ids each. 40000 distinct ids show
		// that no id repeats, and every leased worker id turning up in some id shows that every
		// worker hands out ids.
		for (int t = 0; t < 8; t++) {
			IDService s = t % 2 == 0 ? a : b;
			pool.execute(() -> {
				for (long id : s.genLongIds(5000)) {
					ids.add(id);
					seenWorkers.add(workerOf(id));
				}
			});
		}
		pool.shutdown();
		assertTrue(pool.awaitTermination(60, TimeUnit.SECONDS));
		assertEquals(40000, ids.size());
		assertTrue(workerIds.stream().allMatch(w -> seenWorkers.contains((long) w)));
	}

	@Test
	void leaseFailsWhenEveryWorkerIdIsTaken() {
		service("full", 2, IDClockBackStrategy.abandon_then_restart, 2);
		// Two workers fill both allowed ids, so a third lease on the same root throws.
		assertThrows(KDException.class, () -> service("full", 1, IDClockBackStrategy.abandon_then_restart, 2));
	}

	/** Puts the worker's stored time an hour ahead, as if the local clock had gone back. */
	private static String moveClockBack(IDServiceConf conf, DLock lock, int workerId) {
		// An hour ahead of now, so the worker's next check finds its stored time later than its
		// clock.
		String path = conf.getLongWorkerTimePath(workerId);
		lock.set(path, String.valueOf(System.currentTimeMillis() + 3600000L));
		return path;
	}

	@Test
	void clockGoingBackFollowsTheStrategy() throws Exception {
		// A separate lock, used only to write and read the stored worker times.
		DLock lock = DLockProvider.createDLock(null, server.getConnectString(), 2000, null);

		IDServiceImpl restart = service("back", 1, IDClockBackStrategy.abandon_then_restart, 1024);
		IDServiceImplWorker w1 = restart.getAllWorkerList().get(0);
		int old = w1.getWorkerId();
		// The settings are rebuilt only for the path; the null strategy is never used.
		moveClockBack(conf("back", 1, null, 1024), lock, old);
		// abandon_then_restart drops the worker id and leases another, which the next id carries.
		await(() -> w1.getWorkerId() != old);
		assertEquals(w1.getWorkerId(), workerOf(restart.genLongId()));

		IDServiceConf ignoreConf = conf("ignore", 1, IDClockBackStrategy.ignore_then_continue, 1024);
		IDServiceImpl ignore = service(ignoreConf);
		IDServiceImplWorker w2 = ignore.getAllWorkerList().get(0);
		String path = moveClockBack(ignoreConf, lock, w2.getWorkerId());
		// ignore_then_continue keeps its worker id, and the stored time comes back to no later
		// than now.
		await(() -> Long.parseLong(lock.get(path)) <= System.currentTimeMillis());
		assertEquals(w2.getWorkerId(), workerOf(ignore.genLongId()));

		IDServiceImpl abandon = service("throw", 1, IDClockBackStrategy.abandon_then_throw, 1024);
		IDServiceImplWorker w3 = abandon.getAllWorkerList().get(0);
		moveClockBack(conf("throw", 1, null, 1024), lock, w3.getWorkerId());
		// abandon_then_throw closes the worker. Afterwards both the service and the worker throw
		// IllegalStateException, the worker within 10 s.
		await(w3::isClosed);
		assertThrows(IllegalStateException.class, abandon::genLongId);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalStateException.class, w3::genLongId));
	}

	@Test
	void gennerLayoutAndClockBackWithinOneWorker() {
		// Each timeGen call returns the array's value and moves it 1 ms on, so the test can set
		// and rewind the clock; it starts 1000 ms after EPOCH.
		long[] clock = { IDGenner.EPOCH + 1000 };
		IDGenner g = new IDGenner(5, 50, "test") {
			@Override
			long timeGen() {
				return clock[0]++;
			}
		};
		long id = g.nextId();
		// 1000 ms past EPOCH from bit 22 up, worker 5 from bit 12, and sequence 0 below.
		assertEquals((1000L << 22) | (5L << 12), id);
		assertEquals(new Date(IDGenner.EPOCH + 1000), g.getCreateTime(id));
		// A step back within the tolerance is waited out.
		clock[0] -= 30;
		assertTrue(g.nextId() > id);
		// A 1000 ms step back, far past the 50 given to the constructor, throws instead of
		// waiting.
		clock[0] -= 1000;
		assertThrows(KDException.class, g::nextId);
		// MAX_WORKER_COUNT itself is out of range, since worker ids run from 0.
		assertThrows(KDException.class, () -> new IDGenner(IDGenner.MAX_WORKER_COUNT, 50, "test"));
	}
}
