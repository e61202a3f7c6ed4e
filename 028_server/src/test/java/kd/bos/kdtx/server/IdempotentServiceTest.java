/*
 * Checks the idempotency rules on the database store, and on Redis where one is configured, by
 * driving the same sequence each time: a first idempotent call returns false so the caller runs,
 * and later calls return true to skip or false to run again. executeCompleted or executeException
 * ends a run, and getConcurrentResult answers a skipped caller according to its policy. Every test
 * takes a fresh random key from props, so no test sees another's record. The later tests also
 * check the ZooKeeper node held during a copy-result run, the watchdog's renewal of running
 * records, and the cleaner's removal of stale ones.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.idemponent.concurrent.ConcurrentCoordinator;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.idemponent.utils.RenewalInstanceUtil;
import kd.bos.kdtx.server.tasks.IdempotentRecordCleaner;

/**
 * The idempotency helper on the database store (first call runs, a running or completed
 * call is skipped, a failed one runs again, the concurrent result policies), the watchdog's
 * renewal and the record cleaners.
 */
class IdempotentServiceTest {

	/**
	 * Used both as the store's route and for the direct SQL reads and updates against the record
	 * table.
	 */
	private static final DBRoute ROUTE = DBRoute.basedata;

	/**
	 * The test environment is started once for the whole class.
	 */
	@BeforeAll
	static void servers() throws Exception {
		KdtxTestEnv.setUp();
	}

	/**
	 * The context is set again for every test; copyOrRun repeats this call on its worker thread.
	 */
	@BeforeEach
	void context() {
		KdtxTestEnv.context();
	}

	/**
	 * Builds properties for a new random key, so each call of props starts with no stored record.
	 */
	private static IdempotentProperties props(ConcurrentPolicyEnum policy) {
		IdempotentProperties p = new IdempotentProperties();
		p.setDbRoute(ROUTE);
		p.setIdempotentKey("idem-" + UUID.randomUUID());
		// 600000 ms is ten minutes, long enough that no record expires during a test and well
		// below the limit that tooLongAliveTimeIsRefused hits.
		p.setAlivedTime(600000L);
		p.setConcurrentPolicy(policy);
		p.setStorageStrategy(StorageStrategyEnum.DB);
		return p;
	}

	@Test
	void runsOnceThenSkipsUntilCompletedWithItsResult() throws Exception {
		IdempotentProperties p = props(ConcurrentPolicyEnum.QUICK_RETURN);
		// False here means the caller owns the run; the record now exists in the running state.
		assertFalse(IdempotentServiceHelper.idempotent(p));
		// still running, renewed recently: a second call is skipped
		assertTrue(IdempotentServiceHelper.idempotent(p));
		// While a run is in progress, QUICK_RETURN hands a skipped caller an empty value of the
		// asked type, an empty ArrayList here.
		assertEquals(new ArrayList<>(), IdempotentServiceHelper.getConcurrentResult(p, ArrayList.class));
		p.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_EXCEPTION);
		// The same running state under QUICK_EXCEPTION makes the skipped caller get a KDException
		// instead of a value.
		assertThrows(KDException.class, () -> IdempotentServiceHelper.getConcurrentResult(p, String.class));

		// The result is stored as JSON text, so the quoted "\"done\"" is read back as the plain
		// string done.
		IdempotentServiceHelper.executeCompleted(StorageStrategyEnum.DB, ROUTE, p.getIdempotentKey(),
				ConcurrentPolicyEnum.QUICK_RETURN, "\"done\"");
		assertTrue(IdempotentServiceHelper.idempotent(p));
		p.setConcurrentPolicy(ConcurrentPolicyEnum.COPY_EXECUTE_RESULT);
		assertEquals("done", IdempotentServiceHelper.getConcurrentResult(p, String.class));
	}

	@Test
	void copyResultPolicyHoldsAZooKeeperNodeWhileRunning() throws Exception {
		IdempotentProperties p = props(ConcurrentPolicyEnum.COPY_EXECUTE_RESULT);
		assertFalse(IdempotentServiceHelper.idempotent(p));
		// The node path is built from the key; it must exist while the run is open and be gone
		// once executeCompleted is called.
		String node = "/" + p.getIdempotentKey() + "/key";
		assertNotNull(ConcurrentCoordinator.getZkClient().checkExists().forPath(node));
		IdempotentServiceHelper.executeCompleted(StorageStrategyEnum.DB, ROUTE, p.getIdempotentKey(),
				ConcurrentPolicyEnum.COPY_EXECUTE_RESULT, "\"42\"");
		assertNull(ConcurrentCoordinator.getZkClient().checkExists().forPath(node));
		assertTrue(IdempotentServiceHelper.idempotent(p));
		assertEquals("42", IdempotentServiceHelper.getConcurrentResult(p, String.class));
	}

	@Test
	void copyResultPolicyWaitsForTheRunningRequestAndRunsAfterItFails() throws Exception {
		IdempotentProperties p = props(ConcurrentPolicyEnum.COPY_EXECUTE_RESULT);
		assertFalse(IdempotentServiceHelper.idempotent(p));
		CompletableFuture<String> second = copyOrRun(p);
		// The half-second pause shows that the second caller is blocked waiting rather than
		// skipped or run.
		Thread.sleep(500);
		assertFalse(second.isDone());
		// A failed run releases the waiting caller, which then gets false from idempotent and so
		// reports ran.
		IdempotentServiceHelper.executeException(StorageStrategyEnum.DB, ROUTE, p.getIdempotentKey());
		assertEquals("ran", second.get(10, TimeUnit.SECONDS));

		// The second caller now owns a new run, so this third caller waits until that run
		// completes and then copies its result 42.
		CompletableFuture<String> third = copyOrRun(p);
		Thread.sleep(500);
		assertFalse(third.isDone());
		IdempotentServiceHelper.executeCompleted(StorageStrategyEnum.DB, ROUTE, p.getIdempotentKey(),
				ConcurrentPolicyEnum.COPY_EXECUTE_RESULT, "\"42\"");
		assertEquals("42", third.get(10, TimeUnit.SECONDS));
	}

	@Test
	void copyResultPolicyWaitsOnTheNodeOfAnExpiredRun() throws Exception {
		IdempotentProperties first = props(ConcurrentPolicyEnum.COPY_EXECUTE_RESULT);
		// A 1 ms alive time together with the 50 ms sleep makes the stored record expire while the
		// node from the first call is still held.
		first.setAlivedTime(1L);
		assertFalse(IdempotentServiceHelper.idempotent(first));
		Thread.sleep(50);
		// the record has expired while the first call still runs and holds the node
		IdempotentProperties p = props(ConcurrentPolicyEnum.COPY_EXECUTE_RESULT);
		// Same key on new properties, as a separate caller would send it.
		p.setIdempotentKey(first.getIdempotentKey());
		CompletableFuture<String> second = copyOrRun(p);
		Thread.sleep(500);
		assertFalse(second.isDone());
		IdempotentServiceHelper.executeCompleted(StorageStrategyEnum.DB, ROUTE, p.getIdempotentKey(),
				ConcurrentPolicyEnum.COPY_EXECUTE_RESULT, "\"7\"");
		assertEquals("7", second.get(10, TimeUnit.SECONDS));
	}

	/** A call of the key on another thread: the copied result, or "ran" where it is to run. */
	private static CompletableFuture<String> copyOrRun(IdempotentProperties p) {
		// supplyAsync without an executor runs on the common fork-join pool, so the context must
		// be set inside the task.
		return CompletableFuture.supplyAsync(() -> {
			KdtxTestEnv.context();
			return IdempotentServiceHelper.idempotent(p) ? IdempotentServiceHelper.getConcurrentResult(p, String.class) : "ran";
		});
	}

	@Test
	void runningCallIsSkippedPastTheFirstMoments() throws Exception {
		IdempotentProperties p = props(ConcurrentPolicyEnum.QUICK_RETURN);
		assertFalse(IdempotentServiceHelper.idempotent(p));
		// After 200 ms the record is still within its alive time, so the call is still skipped.
		Thread.sleep(200);
		assertTrue(IdempotentServiceHelper.idempotent(p));
	}

	@Test
	void redisStoreKeepsTheSameRules() throws Exception {
		String redis = KdtxTestEnv.setting("REDIS_URL");
		// Without REDIS_URL the test is skipped, not failed.
		assumeTrue(redis != null, "REDIS_URL is not set");
		// The Redis address is passed through a system property that stays set for later tests in
		// the same JVM.
		System.setProperty("redis.serversForCache", redis);
		IdempotentProperties p = props(ConcurrentPolicyEnum.QUICK_RETURN);
		p.setStorageStrategy(StorageStrategyEnum.REDIS);
		assertFalse(IdempotentServiceHelper.idempotent(p));
		assertTrue(IdempotentServiceHelper.idempotent(p));
		IdempotentServiceHelper.executeCompleted(StorageStrategyEnum.REDIS, ROUTE, p.getIdempotentKey(),
				ConcurrentPolicyEnum.QUICK_RETURN, "\"r\"");
		p.setConcurrentPolicy(ConcurrentPolicyEnum.COPY_EXECUTE_RESULT);
		assertTrue(IdempotentServiceHelper.idempotent(p));
		assertEquals("r", IdempotentServiceHelper.getConcurrentResult(p, String.class));
	}

	@Test
	void failedOrExpiredCallRunsAgain() throws Exception {
		IdempotentProperties p = props(ConcurrentPolicyEnum.QUICK_RETURN);
		assertFalse(IdempotentServiceHelper.idempotent(p));
		IdempotentServiceHelper.executeException(StorageStrategyEnum.DB, ROUTE, p.getIdempotentKey());
		assertFalse(IdempotentServiceHelper.idempotent(p));

		IdempotentProperties expired = props(ConcurrentPolicyEnum.QUICK_RETURN);
		expired.setAlivedTime(1L);
		assertFalse(IdempotentServiceHelper.idempotent(expired));
		Thread.sleep(50);
		assertFalse(IdempotentServiceHelper.idempotent(expired));
	}

	@Test
	void tooLongAliveTimeIsRefused() {
		IdempotentProperties p = props(ConcurrentPolicyEnum.QUICK_RETURN);
		// 61 days in milliseconds is 5,270,400,000, past the int range, so the 61L keeps the
		// product in long arithmetic; the helper refuses it with a KDException.
		p.setAlivedTime(61L * 24 * 3600 * 1000);
		assertThrows(KDException.class, () -> IdempotentServiceHelper.idempotent(p));
	}

	@Test
	void watchdogRenewsRunningRecordsAndCleanersDropExpiredOnes() throws Exception {
		IdempotentProperties running = props(ConcurrentPolicyEnum.QUICK_RETURN);
		assertFalse(IdempotentServiceHelper.idempotent(running));
		long before = renewalTime(running.getIdempotentKey());
		// One renewal pass moves the running record's renewal time forward by exactly 60000 ms.
		IdempotentStorageHelper.renewal(ROUTE, RenewalInstanceUtil.getRenewalInstance());
		assertEquals(before + 60000L, renewalTime(running.getIdempotentKey()));

		IdempotentProperties old = props(ConcurrentPolicyEnum.QUICK_RETURN);
		assertFalse(IdempotentServiceHelper.idempotent(old));
		// Sets the renewal time one hour in the past to make this record look stale to the
		// cleaner.
		DB.execute(ROUTE, "update t_idem_rpcidempotentprocess set frenewaltime = ? where fidempotentkey = ?",
				new Object[]{System.currentTimeMillis() - 3600000L, old.getIdempotentKey()});
		String redis = KdtxTestEnv.setting("REDIS_URL");
		// The renewal check above has already run on the database; only the cleaner part needs
		// Redis.
		assumeTrue(redis != null, "REDIS_URL is not set");
		System.setProperty("redis.serversForCache", redis);
		// Names the route the cleaner is to sweep for this tenant.
		System.setProperty(KdtxTestEnv.TENANT + "_idem.dbroute.list", "basedata");
		new IdempotentRecordCleaner().run();
		// The context is set again before reading, because the cleaner ran in between.
		KdtxTestEnv.context();
		assertNull(IdempotentStorageHelper.get(StorageStrategyEnum.DB, ROUTE, old.getIdempotentKey()));
		// The renewed record is still 60000 ms ahead of its old time, so the cleaner left it in
		// place.
		assertEquals(before + 60000L, renewalTime(running.getIdempotentKey()));
	}

	private static long renewalTime(String key) {
		// Gives -1 when no row exists for the key.
		return DB.query(ROUTE, "select frenewaltime from t_idem_rpcidempotentprocess where fidempotentkey = ?", new Object[]{key},
				rs -> rs.next() ? rs.getLong(1) : -1L);
	}
}
