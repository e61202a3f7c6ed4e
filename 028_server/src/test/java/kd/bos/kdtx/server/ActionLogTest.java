/*
 * Each test calls the real services against the environment that KdtxTestEnv starts once for the
 * class, and the request context is reset before every test. The tests then check the stored rows
 * with direct SQL.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.localtx.TccLocalTxDbHelper;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.kdtx.common.util.KdtxSuspendProxy;

/**
 * Action logs written apart from the caller's transaction, the local-tx log of the
 * eventual-consistency mode and its effect on rollback, the TCC local log, and the wait-commit
 * stacks kept per database transaction across a suspended one.
 */
class ActionLogTest {

	@BeforeAll
	static void servers() throws Exception {
		KdtxTestEnv.setUp();
	}

	@BeforeEach
	void context() {
		KdtxTestEnv.context();
	}

	/**
	 * Returns fresult and faction_type of the first log row for the xid, or null when it has none;
	 * a missing row then fails as a NullPointerException.
	 */
	private static int[] log(String xid) {
		return DB.query(DBRoute.base, "SELECT fresult, faction_type FROM t_cbs_dtx_logs WHERE fxid = ?", new Object[]{xid},
				rs -> rs.next() ? new int[]{rs.getInt(1), rs.getInt(2)} : null);
	}

	@Test
	void actionLogsStayWhenTheCallerRollsBack() throws Exception {
		// Random xids keep these rows apart from rows left in the shared tables by earlier runs.
		String ok = UUID.randomUUID().toString();
		String failed = UUID.randomUUID().toString();
		try (TXHandle h = TX.required("caller")) {
			DBLogger.traceAction(() -> { }, ok, "b1", ActionType.BRANCH_COMMIT);
			assertThrows(IllegalStateException.class, () -> DBLogger.traceAction(() -> {
				throw new IllegalStateException("branch down");
			}, failed, "b2", ActionType.BRANCH_ROLLBACK));
			// Because the caller is rolled back, the assertions below show that both log rows were
			// kept outside its transaction.
			h.markRollback();
		}
		assertEquals(1, log(ok)[0]);
		assertEquals(ActionType.BRANCH_COMMIT.getCode(), log(ok)[1]);
		assertEquals(-1, log(failed)[0]);
	}

	@Test
	void localTxLogGoesWithTheBusinessTransactionAndBlocksRollback() throws Exception {
		// The property and the DtxContext flags put the begin into eventual-consistency mode; the
		// begin then leaves the new xid in the request context.
		System.setProperty("kdtx.ec.mqmode", "true");
		DtxContext.setRunMqModel(true);
		DtxContext.setTxCode("kdtx_ec_scene");
		DtxContext.setTxType(String.valueOf(DtxType.EC.getCode()));
		InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(new DtxParas());
		String xid = KdtxRequestContext.get().getXid();

		DtxParas paras = new DtxParas();
		paras.setResource("stock");
		paras.setParam("\"apple\"");
		try (TXHandle h = TX.required("business")) {
			LocalTxDbHelper.insert(DBRoute.basedata, xid, paras);
			// Rolling back the business transaction removes the inserted log row as well, which
			// gives the count of 0 below.
			h.markRollback();
		}
		assertEquals(0, LocalTxDbHelper.localTxLogCount(DBRoute.basedata, xid));

		try (TXHandle h = TX.required("business")) {
			LocalTxDbHelper.insert(DBRoute.basedata, xid, paras);
			LocalTxDbHelper.insert(DBRoute.basedata, xid, paras);
		}
		// A null filter returns both committed rows.
		assertEquals(2, LocalTxDbHelper.getLocalTxLogList(DBRoute.basedata, xid, null).size());
		LocalTxDbHelper.received(DBRoute.basedata, xid, 0);
		assertTrue(LocalTxDbHelper.isReceived(DBRoute.basedata, xid, 0));
		LocalTxDbHelper.allReceived(DBRoute.basedata, xid);
		// With only the first log received, allReceived leaves fsecondstatus at 0.
		assertEquals(0, secondStatus(xid));
		// Once the second log is also updated, allReceived sets fsecondstatus to the RECEIVED
		// code.
		LocalTxDbHelper.updateLocalBranchStatus(DBRoute.basedata, xid, 1, LocalTxLogStatus.RECEIVED, LocalTxLogStatus.UNPUBLISHED);
		LocalTxDbHelper.allReceived(DBRoute.basedata, xid);
		assertEquals(LocalTxLogStatus.RECEIVED.getCode(), secondStatus(xid));

		// the business data is in: an eventual-consistency transaction is not rolled back
		InvokerFactory.getTCCInvoker(InvokeType.TX_ROLLBACK).doInvoke(new DtxParas());
		// The status stays PREPARING.
		assertEquals(GlobalTxStatus.PREPARING.getCode(), KdtxTestEnv.txStatus(xid));
	}

	/**
	 * Returns -1 when there is no row, so a missing transaction cannot pass as status 0.
	 */
	private static int secondStatus(String xid) {
		return DB.query(DBRoute.base, "SELECT fsecondstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", new Object[]{xid},
				rs -> rs.next() ? rs.getInt(1) : -1);
	}

	@Test
	void tccLocalLogOnlyWithARoute() throws Exception {
		String xid = UUID.randomUUID().toString();
		// The call with a null route adds no row to basedata, which is why the count is 1.
		TccLocalTxDbHelper.insertTCCTable(xid, null);
		TccLocalTxDbHelper.insertTCCTable(xid, DBRoute.basedata);
		assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT COUNT(1) FROM t_dtx_local_tcc WHERE fxid = ?", new Object[]{xid},
				rs -> rs.next() ? rs.getInt(1) : 0));
	}

	@Test
	void waitCommitStacksAreKeptPerDatabaseTransaction() {
		KdtxSuspendInfo outerInfo = new KdtxSuspendInfo();
		try (TXHandle outer = TX.required("outer")) {
			long outerId = TX.__getTXContext().id();
			// One entry on the outer transaction's stack, then two on the inner one.
			KdtxSuspendProxy.addWaitCommit(outerId, outerInfo);
			try (TXHandle inner = TX.requiresNew("inner")) {
				long innerId = TX.__getTXContext().id();
				assertNotEquals(outerId, innerId);
				KdtxSuspendProxy.addWaitCommit(innerId, new KdtxSuspendInfo());
				KdtxSuspendProxy.addWaitCommit(innerId, new KdtxSuspendInfo());
				// The size counts every stack of the request: 1 outer plus 2 inner gives 3.
				assertEquals(3, KdtxRequestContext.get().getWaitCommitSize());
				KdtxSuspendProxy.cleanWaitCommit(innerId);
			}
			// resumed: the outer transaction's stack is as it was
			assertEquals(1, KdtxRequestContext.get().getWaitCommitSize());
			// The same id is read again after the inner transaction ends, to show that the outer
			// stack still has outerInfo on top.
			assertSame(outerInfo, KdtxSuspendProxy.getWaitCommitInfo(TX.__getTXContext().id()).peek());
			KdtxSuspendProxy.cleanWaitCommit(outerId);
		}
		assertEquals(0, KdtxRequestContext.get().getWaitCommitSize());
	}
}
