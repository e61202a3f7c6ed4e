/*
 * Drives TCC transactions through the client invokers with coordinator and branch calls kept in
 * process by MQ mode, and checks statuses, logs and the order of try, confirm and cancel calls
 * recorded in ServiceFactory.CALLS. begin starts a transaction under kdtx_test_scene; branch
 * registers and prepares one branch with the given item and then clears the branch id so the next
 * call acts on the global transaction. The last test checks that an asynchronous action keeps the
 * xid copied from the caller after the caller's own context has moved on.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.context.TcContext;
import kd.kdtxtest.app.servicehelper.ServiceFactory;

/**
 * Begin, branch register, prepare, commit and roll back through the client invokers
 * (TxInvoker, BranchInvoker), the coordinator loaded by name (TxDispatchServiceImpl,
 * TransCoordinatorServiceImpl) and the branch calls through DispatchService.
 */
class TransactionCoordinatorTest {

	@BeforeAll
	static void servers() throws Exception {
		KdtxTestEnv.setUp();
	}

	@BeforeEach
	void local() {
		KdtxTestEnv.context();
		// in-process coordinator and branch dispatch (MQ mode)
		System.setProperty("kdtx.ec.mqmode", "true");
		DtxContext.setRunMqModel(true);
		// CALLS is static and shared, so it is emptied before each test to make the order checks
		// exact.
		ServiceFactory.CALLS.clear();
	}

	private String begin() throws Exception {
		DtxContext.setTxCode("kdtx_test_scene");
		DtxContext.setTxType(String.valueOf(DtxType.TCC.getCode()));
		DtxContext.setBusinessIds(List.of("order-1"));
		DtxContext.setBusinessType("order");
		InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(new DtxParas());
		String xid = KdtxRequestContext.get().getXid();
		assertNotNull(xid);
		return xid;
	}

	private DtxParas branch(String xid, long seq, String item) throws Exception {
		DtxParas paras = new DtxParas();
		paras.setCloudId("kdtxtest");
		paras.setAppId("app");
		paras.setResource("stock");
		paras.setParamType(String.class.getName());
		paras.setParam("\"" + item + "\"");
		paras.setXid(xid);
		paras.setSeq(seq);
		paras.setSceneCode("kdtx_test_scene");
		// The branch id must be set while registering and preparing, so these calls act on the
		// branch; it is cleared afterwards so a commit or rollback acts on the whole transaction.
		KdtxRequestContext.get().setBranchId(xid + "-" + seq);
		InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REGISTER).doInvoke(paras);
		InvokerFactory.getTCCInvoker(InvokeType.PREPARE).doInvoke(paras);
		KdtxRequestContext.get().setBranchId(null);
		return paras;
	}

	@Test
	void commitConfirmsEveryBranch() throws Exception {
		String xid = begin();
		assertEquals(GlobalTxStatus.PREPARING.getCode(), KdtxTestEnv.txStatus(xid));
		branch(xid, 0, "apple");
		branch(xid, 1, "pear");
		InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(new DtxParas());

		// Both tries run during the branch calls, then the confirms run in the order the branches
		// were registered.
		assertEquals(List.of("try apple", "try pear", "confirm apple", "confirm pear"), ServiceFactory.CALLS);
		assertEquals(GlobalTxStatus.COMMITTED.getCode(), KdtxTestEnv.txStatus(xid));
		assertEquals(4, KdtxTestEnv.branchStatus(xid, 0));
		assertEquals(4, KdtxTestEnv.branchStatus(xid, 1));
		// begin, two registers, commit and the two branch commits are logged as succeeded
		int logs = DB.query(DBRoute.base, "SELECT COUNT(1) FROM t_cbs_dtx_logs WHERE fxid = ? AND fresult = 1", new Object[]{xid},
				rs -> rs.next() ? rs.getInt(1) : 0);
		// Six successful log rows: the begin, two branch registers, the commit and the two branch
		// commits.
		assertEquals(6, logs);
	}

	@Test
	void rollbackCancelsInReverseOrder() throws Exception {
		String xid = begin();
		branch(xid, 0, "apple");
		branch(xid, 1, "pear");
		InvokerFactory.getTCCInvoker(InvokeType.TX_ROLLBACK).doInvoke(new DtxParas());

		// Cancels run in reverse registration order: pear, registered last, is cancelled first.
		assertEquals(List.of("try apple", "try pear", "cancel pear", "cancel apple"), ServiceFactory.CALLS);
		assertEquals(GlobalTxStatus.ROLLBACKED.getCode(), KdtxTestEnv.txStatus(xid));
		assertEquals(5, KdtxTestEnv.branchStatus(xid, 0));
	}

	@Test
	void failedConfirmLeavesCommitFailedForTheRetryTask() throws Exception {
		String xid = begin();
		branch(xid, 0, "apple");
		// The branch with item broken fails its confirm, while apple before it still commits.
		branch(xid, 1, "broken");
		InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(new DtxParas());

		assertEquals(GlobalTxStatus.COMMIT_FAILED.getCode(), KdtxTestEnv.txStatus(xid));
		assertEquals(4, KdtxTestEnv.branchStatus(xid, 0));
		// The failing branch is left in status 7 while branch 0 reaches 4, so the retry task has
		// something to pick up.
		assertEquals(7, KdtxTestEnv.branchStatus(xid, 1));
		// A log row with result -1 must exist for the failed confirm.
		Boolean failLogged = DB.query(DBRoute.base, "SELECT 1 FROM t_cbs_dtx_logs WHERE fxid = ? AND fresult = -1", new Object[]{xid},
				rs -> rs.next());
		assertTrue(failLogged);
	}

	@Test
	void asyncCommitKeepsTheXidTheCallerPops() throws Exception {
		KdtxRequestContext.get().setXid("x-async");
		KdtxRequestContext.get().pushXidStack("x-async");
		// The xid is set on both KdtxRequestContext and TcContext, since the async task reads
		// both.
		TcContext.getOrCreate().setXid("x-async");
		CountDownLatch handedOff = new CountDownLatch(1);
		CompletableFuture<String> seen = new CompletableFuture<>();
		// The task blocks on the latch until the caller has already popped its xid and switched
		// TcContext, so it can only see x-async if the context was copied at hand-off.
		ActionAsyncServiceImpl.asyncExecuteAfterlCopyContext(() -> {
			handedOff.await();
			seen.complete(KdtxRequestContext.get().getXid() + "/" + TcContext.get().getXid());
		});
		// as CommitTxAction does once the commit is handed off, and CommitTask for its next transaction
		KdtxRequestContext.popDealedTx("x-async");
		TcContext.getOrCreate().setXid("x-next");
		handedOff.countDown();
		// Both contexts in the task still hold x-async; the wait is capped at 10 s so a stuck task
		// fails the test instead of hanging it.
		assertEquals("x-async/x-async", seen.get(10, TimeUnit.SECONDS));
	}
}
