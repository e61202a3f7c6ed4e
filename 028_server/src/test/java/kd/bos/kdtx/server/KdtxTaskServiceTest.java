/*
 * Runs the coordinator's background tasks once on the test thread and checks what they leave in
 * the transaction tables on route base. commitFailed builds the shared starting point: a TCC
 * transaction whose single branch confirm fails, stored as COMMIT_FAILED, with its stored
 * parameter optionally repaired so a later retry can succeed. Each task test sets that task's
 * timeout property to 0 and waits a second, so the rows are already past it, then runs the task
 * and calls KdtxTestEnv.context again before reading results. The whole class is skipped when
 * REDIS_URL is unset, because the commit task's lock lives in Redis.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.sdk.service.KdtxClientRegisterService;
import kd.bos.kdtx.server.service.TCRegisterService;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.kdtx.server.state.AccountInfo;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.kdtx.server.tasks.CleanUpTask;
import kd.bos.kdtx.server.tasks.CommitTask;
import kd.bos.kdtx.server.tasks.KdtxTaskService;
import kd.bos.kdtx.server.tasks.ReportCommittingTask;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.kdtxtest.app.servicehelper.ServiceFactory;

/**
 * The coordinator's tasks (the commit retry under its Redis lock, the daily clean-up, the
 * report of long commits) and the registrations of the coordinator (TCRegisterService) and of the
 * client (KdtxClientRegisterService).
 */
class KdtxTaskServiceTest {

	@BeforeAll
	static void servers() throws Exception {
		KdtxTestEnv.setUp();
		String redis = KdtxTestEnv.setting("REDIS_URL");
		// An assumption, not an assertion: without Redis every test in the class is reported as
		// skipped rather than failed.
		assumeTrue(redis != null, "REDIS_URL is not set");
		System.setProperty("redis.serversForCache", redis);
	}

	@BeforeEach
	void context() {
		KdtxTestEnv.context();
		// MQ mode keeps the coordinator and the branch dispatch in this process, so the branch
		// calls land in ServiceFactory.CALLS.
		System.setProperty("kdtx.ec.mqmode", "true");
		DtxContext.setRunMqModel(true);
	}

	private static String commitFailed() throws Exception {
		return commitFailed(true);
	}

	/**
	 * With fixed false the branch stays broken, so every retry fails again; the alarm test relies
	 * on that.
	 */
	private static String commitFailed(boolean fixed) throws Exception {
		DtxContext.setTxCode("kdtx_task_scene");
		DtxContext.setTxType(String.valueOf(DtxType.TCC.getCode()));
		InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(new DtxParas());
		String xid = KdtxRequestContext.get().getXid();
		DtxParas paras = new DtxParas();
		paras.setCloudId("kdtxtest");
		paras.setAppId("app");
		paras.setResource("stock");
		paras.setParamType(String.class.getName());
		paras.setParam("\"broken\"");
		// The branch id is the xid plus its sequence number, here 0, which is the fseq the helpers
		// query by; it is cleared straight after so the commit runs as the global transaction
		// rather than inside the branch.
		KdtxRequestContext.get().setBranchId(xid + "-0");
		InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REGISTER).doInvoke(paras);
		KdtxRequestContext.get().setBranchId(null);
		InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(new DtxParas());
		// The commit must have failed here; otherwise the tests below would be checking a
		// transaction that never needed a retry.
		assertEquals(GlobalTxStatus.COMMIT_FAILED.getCode(), KdtxTestEnv.txStatus(xid));
		if (!fixed) {
			return xid;
		}
		// the branch works again: its confirm takes a new parameter
		DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_branch SET fparas = REPLACE(fparas, 'broken', 'fixed') WHERE fxid = ?", new Object[]{xid});
		// Every other transaction in status 2 or 7, left over from earlier tests, is moved to
		// status 4, so the commit task only finds this one and CALLS ends up holding a single
		// confirm.
		DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fstatus = 4 WHERE fxid <> ? AND fstatus IN (2, 7)", new Object[]{xid});
		return xid;
	}

	@Test
	void commitRetryRunsOnlyUnderItsLock() throws Exception {
		String xid = commitFailed();
		// A timeout of 0 together with the one-second sleep makes this transaction old enough for
		// the retry task to pick up.
		System.setProperty("kdtx.task.commit.timeout", "0");
		Thread.sleep(1000);
		try (JedisClient jedis = RedisFactory.getJedisClient(KdtxTestEnv.setting("REDIS_URL"))) {
			// Holding the task's lock key under another value stands for a second node running the
			// retry; the run must then leave the transaction untouched.
			jedis.set("kdtx.commit-task", "another-node");
			new CommitTask().run();
			assertEquals(GlobalTxStatus.COMMIT_FAILED.getCode(), KdtxTestEnv.txStatus(xid));
			// The key is removed before the next run, otherwise that run would also find the lock
			// taken and skip.
			jedis.del("kdtx.commit-task");
		}
		ServiceFactory.CALLS.clear();
		new CommitTask().run();
		// The task run can end the thread's account context, so it is made again before the
		// database is read.
		KdtxTestEnv.context();
		assertEquals(GlobalTxStatus.COMMITTED.getCode(), KdtxTestEnv.txStatus(xid));
		assertEquals(List.of("confirm fixed"), ServiceFactory.CALLS);
		// Exactly one retry is counted for this xid under trigger type 3; a missing row reads as 0
		// and fails the check.
		assertEquals(1, (int) DB.query(DBRoute.base, "SELECT fcommit_retry_count FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 3",
				new Object[]{xid}, rs -> rs.next() ? rs.getInt(1) : 0));
	}

	@Test
	void aCommitTheRetriesCannotFinishIsAlarmedFromTheTask() throws Exception {
		List<String> posts = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port; the handler records each posted body and
		// answers 200 with no body.
		HttpServer sms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sms.createContext("/sms", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		sms.start();
		System.setProperty("kdtx.alarm.enable", "true");
		System.setProperty("kdtx.alarm.sms.apiUrl", "http://127.0.0.1:" + sms.getAddress().getPort() + "/sms");
		// With at most one retry allowed, the single CommitTask run below exhausts the retries and
		// must raise the alarm.
		System.setProperty("kdtx.task.commit.retry.max", "1");
		try {
			String xid = commitFailed(false);
			long scene = ID.genLongId();
			DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_tx_scenes (fid, fcode, fname, fphone) VALUES (?, ?, ?, ?)",
					new Object[]{scene, "alarm" + scene, "alarm scene", "13800000003"});
			// Linking the transaction to a scene with a phone gives the alarm someone to send to.
			DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fscenes_tx_id = ? WHERE fxid = ?", new Object[]{scene, xid});
			System.setProperty("kdtx.task.commit.timeout", "0");
			Thread.sleep(1000);
			new CommitTask().run();
			// the alarm goes out on a pool thread, with the account's context
			for (int i = 0; i < 50 && posts.isEmpty(); i++) {
				Thread.sleep(100);
			}
			// Exactly one post, and it must carry the xid of the transaction that could not be
			// committed.
			assertEquals(1, posts.size());
			assertTrue(posts.get(0).contains(xid));
		} finally {
			System.clearProperty("kdtx.task.commit.retry.max");
			System.clearProperty("kdtx.alarm.enable");
			sms.stop(0);
		}
	}

	@Test
	void dailyCleanUpDropsOldEndedTransactionsAndReportTouchesLongCommits() throws Exception {
		String old = commitFailed();
		String fresh = commitFailed();
		// 40 days in milliseconds is 3,456,000,000, more than an int can hold (2,147,483,647), so
		// the multiplication is done in long.
		Timestamp longAgo = new Timestamp(System.currentTimeMillis() - 40L * 86400000L);
		// old is ended and 40 days stale, so clean-up must delete it; fresh is just as stale but
		// in status 2, and must survive.
		DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fstatus = 4, fupdate_time = ? WHERE fxid = ?", new Object[]{longAgo, old});
		DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fstatus = 2, fupdate_time = ? WHERE fxid = ?", new Object[]{longAgo, fresh});

		new CleanUpTask().run();
		// the run ends each account's thread life cycle: no account context is left on the thread
		assertNull(RequestContext.get());
		KdtxTestEnv.context();
		// -1 is what the helpers return when no row exists, so this checks that the transaction
		// and its branch 0 were deleted.
		assertEquals(-1, KdtxTestEnv.txStatus(old));
		assertEquals(-1, KdtxTestEnv.branchStatus(old, 0));
		assertEquals(GlobalTxStatus.COMMITTING.getCode(), KdtxTestEnv.txStatus(fresh));

		// Registers fresh as committing since ten minutes ago (600,000 ms), which is what makes
		// ReportCommittingTask treat it as a long commit.
		BaseTcState.getCommittingMap().put(fresh, new AccountInfo(KdtxTestEnv.TENANT, KdtxTestEnv.ACCOUNT,
				new Date(System.currentTimeMillis() - 600000L)));
		new ReportCommittingTask().run();
		KdtxTestEnv.context();
		Timestamp touched = DB.query(DBRoute.base, "SELECT fupdate_time FROM t_cbs_dtx_transaction WHERE fxid = ?", new Object[]{fresh},
				rs -> rs.next() ? rs.getTimestamp(1) : null);
		// The report must have rewritten fupdate_time from 40 days ago to something within the
		// last day (86,400,000 ms).
		assertTrue(touched.after(new Timestamp(System.currentTimeMillis() - 86400000L)));
	}

	@Test
	void coordinatorAndClientRegisterTheirServices() {
		new TCRegisterService().start();
		new KdtxClientRegisterService().start();
		// After both start calls the local DtxTxDispatchService instance is the coordinator's
		// implementation, and client references exist for the coordinator, the branch dispatch and
		// the DispatchService.
		assertTrue(DubboBeanManager.getLocalServiceInstance(DtxTxDispatchService.class) instanceof TxDispatchServiceImpl);
		assertNotNull(DubboBeanManager.getReferenceConfig(DtxTxDispatchService.class.getName()));
		assertNotNull(DubboBeanManager.getReferenceConfig("kd.bos.kdtx.common.service.DtxBranchDispatchService"));
		assertNotNull(DubboBeanManager.getReferenceConfig("kd.bos.service.DispatchService"));
	}

	@Test
	void serviceStartsTheTasksThatRollBackStalePreparingTransactions() throws Exception {
		// A transaction that is begun but never gets a branch or a commit stays in preparing.
		DtxContext.setTxCode("kdtx_task_scene");
		DtxContext.setTxType(String.valueOf(DtxType.TCC.getCode()));
		InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(new DtxParas());
		String xid = KdtxRequestContext.get().getXid();
		// With the prepare timeout at 0 and a one-second wait, the transaction is already stale
		// when the service's tasks first look at it.
		System.setProperty("kdtx.task.prepare.timeout", "0");
		Thread.sleep(1000);
		KdtxTaskService service = new KdtxTaskService();
		// LifecycleManager starts a service that is not started yet
		assertFalse(service.isStarted());
		service.start();
		// The tasks run on their own schedule, so the test polls for up to 100 × 100 ms = 10 s for
		// the rollback.
		for (int i = 0; i < 100 && KdtxTestEnv.txStatus(xid) != GlobalTxStatus.ROLLBACKED.getCode(); i++) {
			Thread.sleep(100);
		}
		assertEquals(GlobalTxStatus.ROLLBACKED.getCode(), KdtxTestEnv.txStatus(xid));
	}
}
