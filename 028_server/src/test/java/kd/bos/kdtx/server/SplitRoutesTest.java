/*
 * Runs the coordinator with account routes split: sys on PostgreSQL and basedata on MariaDB. The
 * tests check that the MQ publisher scene is created once and only for its own code, that
 * callbacks and the branch infos of a business id are read back from the coordinator's tables
 * where they were written, and that a local-tx log row in the business database stops a rollback.
 * begin starts a transaction under the mq_publisher scene with one business id and returns its
 * xid.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.dto.TxInvokerAttachment;
import kd.bos.kdtx.common.entity.CallbackInfo;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.mq.ReliableCommonService;
import kd.bos.kdtx.server.service.impl.TxCommonService;

/**
 * The coordinator's tables stay on route base (sys) when an account's basedata is another
 * database: scenes, callbacks, the local-tx log's route key and the branch infos of a business id
 * are read where they were written. Only the MQ publisher scene is made on demand.
 */
class SplitRoutesTest {

	@BeforeAll
	static void servers() throws Exception {
		// true selects the MariaDB route for basedata; the class is skipped when KSQL_MYSQL_URL is
		// unset.
		KdtxTestEnv.setUp(true);
	}

	@BeforeEach
	void context() {
		KdtxTestEnv.context();
		System.setProperty("kdtx.ec.mqmode", "true");
		DtxContext.setRunMqModel(true);
	}

	@Test
	void mqPublisherSceneIsMadeOnceAndOnlyForItsCode() {
		String id = ReliableCommonService.createMqSceneIfNeed("mq_publisher").getId();
		// A second call must return the same scene id rather than create another.
		assertEquals(id, ReliableCommonService.createMqSceneIfNeed("mq_publisher").getId());
		// Any code other than mq_publisher is refused with TxBeginException instead of getting a
		// scene.
		assertThrows(TxBeginException.class, () -> ReliableCommonService.createMqSceneIfNeed("mq"));
	}

	private String begin(DtxType type, String businessId) throws Exception {
		DtxContext.setTxCode("mq_publisher");
		DtxContext.setTxType(String.valueOf(type.getCode()));
		// The business id is stored with the transaction, which is how
		// queryRelativeTxBranchExecuteInfos finds it later.
		DtxContext.setBusinessIds(List.of(businessId));
		InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(new DtxParas());
		return KdtxRequestContext.get().getXid();
	}

	@Test
	void callbackAndBranchInfosAreReadWhereTheTransactionIs() throws Exception {
		String businessId = "order-" + System.nanoTime();
		String xid = begin(DtxType.TCC, businessId);
		KdtxRequestContext.get().setBranchId(xid + "-0");
		InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REGISTER).doInvoke(new DtxParas());

		CallbackInfo callback = new CallbackInfo();
		callback.setAppId("app");
		callback.setClassName("kd.app.Callback");
		TxInvokerAttachment attachment = new TxInvokerAttachment();
		attachment.setCallbackInfo(callback);
		// Stores the callback for the transaction on this thread; getCallbackInfo then reads it
		// back for the xid in the form seen below.
		TxCommonService.setCallback(attachment);
		assertEquals("0#app#kd.app.Callback", TxCommonService.getCallbackInfo(xid));
		// The business id maps to this xid with exactly the one branch registered above.
		assertEquals(1, TxCommonService.queryRelativeTxBranchExecuteInfos(businessId).get(xid).size());
	}

	@Test
	void localTxLogInTheBusinessDatabaseBlocksRollback() throws Exception {
		String xid = begin(DtxType.EC, "stock-" + System.nanoTime());
		// The TX block commits, so the log row for the xid is left behind in basedata.
		try (TXHandle h = TX.required("business")) {
			LocalTxDbHelper.insert(DBRoute.basedata, xid, new DtxParas());
		}
		InvokerFactory.getTCCInvoker(InvokeType.TX_ROLLBACK).doInvoke(new DtxParas());
		// The transaction stays in preparing instead of rolling back, because its local-tx log row
		// exists in the business database.
		assertEquals(GlobalTxStatus.PREPARING.getCode(), KdtxTestEnv.txStatus(xid));
	}
}
