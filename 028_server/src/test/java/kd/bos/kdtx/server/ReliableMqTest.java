/*
 * Exercises reliable MQ mode end to end over the fake MQ. The first test publishes a DtxParas as a
 * branch message, lets the registered consumer register and confirm the branch, then runs
 * CommitTask to finish the global transaction without confirming again. The second test sends
 * messages through KdtxSupport inside database transactions and checks that a committed
 * transaction leaves a published local-tx log row and a delivered message, while a rolled-back one
 * leaves neither. Both tests set MQ mode themselves and build a fresh account context first.
 */
package kd.bos.kdtx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fake.mq.RabbitConsumerFake;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.server.service.TCRegisterService;
import kd.bos.kdtx.server.tasks.CommitTask;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.QueueManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.localtx.LocalTxLog;
import kd.kdtxtest.app.servicehelper.ServiceFactory;

/**
 * Reliable MQ mode. A branch message on the kdtx queue (the fakemq) reaches the
 * BranchConsumer that TCRegisterService registers: it registers the branch, moves the transaction
 * to committing once every branch is in, and commits the branch; the commit task ends it. 033's
 * transactional messages go through this client (KdtxSupport): logged with the database
 * transaction, published to their queues once it has committed.
 */
class ReliableMqTest {

	@BeforeAll
	static void servers() throws Exception {
		KdtxTestEnv.setUp();
	}

	@Test
	void branchMessageIsRegisteredAndCommittedByTheConsumer() throws Exception {
		KdtxTestEnv.context();
		System.setProperty("kdtx.ec.mqmode", "true");
		DtxContext.setRunMqModel(true);
		DtxContext.setTxCode("kdtx_mq_scene");
		DtxContext.setTxType(String.valueOf(DtxType.EC.getCode()));
		InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(new DtxParas());
		String xid = KdtxRequestContext.get().getXid();
		ServiceFactory.CALLS.clear();

		// The consumers must be registered before publishing, or nothing reads the kdtx queue.
		TCRegisterService.registerBranchConsumers();
		DtxParas paras = new DtxParas();
		paras.setXid(xid);
		paras.setBranchId(xid + "-0");
		paras.setSeq(0);
		// A total of 1 means this one branch completes the set, which is what lets the consumer
		// move the transaction to committing.
		paras.setTotalBranch(1);
		paras.setTxType(String.valueOf(DtxType.EC.getCode()));
		paras.setSceneCode("kdtx_mq_scene");
		paras.setCloudId("kdtxtest");
		paras.setAppId("app");
		paras.setResource("stock");
		paras.setParamType(String.class.getName());
		paras.setParam("\"plum\"");
		MessagePublisher publisher = MQFactory.get().createSimplePublisher("kdtx", "kdtxDefaultQueue");
		publisher.publish(paras);
		publisher.close();

		// The consumer works on another thread, so the branch status is polled for up to 10 s
		// until it reaches 4.
		for (int i = 0; i < 100 && KdtxTestEnv.branchStatus(xid, 0) != 4; i++) {
			Thread.sleep(100);
		}
		assertEquals(4, KdtxTestEnv.branchStatus(xid, 0));
		assertEquals(List.of("confirm plum"), ServiceFactory.CALLS);
		// The consumer confirms the branch but does not end the global transaction; that is left
		// to the commit task below.
		assertEquals(GlobalTxStatus.COMMITTING.getCode(), KdtxTestEnv.txStatus(xid));

		// the commit retry task ends it (committing for longer than kdtx.task.commit.timeout, 0 here)
		DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fstatus = 4 WHERE fxid <> ? AND fstatus IN (2, 7)", new Object[]{xid});
		System.setProperty("kdtx.task.commit.timeout", "0");
		// CommitTask takes its lock in Redis, so the cache servers must be configured before it
		// runs.
		System.setProperty("redis.serversForCache", KdtxTestEnv.setting("REDIS_URL"));
		Thread.sleep(1000);
		new CommitTask().run();
		KdtxTestEnv.context();
		assertEquals(GlobalTxStatus.COMMITTED.getCode(), KdtxTestEnv.txStatus(xid));
		// CALLS is unchanged: finishing the transaction does not confirm the already committed
		// branch a second time.
		assertEquals(List.of("confirm plum"), ServiceFactory.CALLS);
	}

	@Test
	void transactionalMessageIsKeptWithItsDatabaseTransactionAndPublishedAfterItsCommit() throws Exception {
		KdtxTestEnv.context();
		System.setProperty("kdtx.ec.mqmode", "true");
		DtxContext.setRunMqModel(true);
		List<Object> received = new CopyOnWriteArrayList<>();
		// The consumer listens on the real queue name, and the same name is registered with the
		// message, so delivery can be observed here.
		String queue = QueueManager.getRealQueueName("kdtx", "orders");
		new RabbitConsumerFake("kdtx", queue, false, 1, (message, id, resend, acker) -> received.add(message), 0);
		String committed;
		// Closing the handle commits the database transaction, which is the point at which the
		// message may be published.
		try (TXHandle h = TX.required("publish")) {
			Object ec = KdtxSupport.createSimpleEc("basedata");
			committed = ((KdtxSuspendInfo) ec).getXid();
			KdtxSupport.register(ec, message("plum"), List.of(queue));
		}
		// The simple EC transaction is committed together with the database transaction, and its
		// log row in basedata is marked published with the queue as its resource.
		assertEquals(GlobalTxStatus.COMMITTED.getCode(), KdtxTestEnv.txStatus(committed));
		LocalTxLog log = LocalTxDbHelper.getLocalTxLogList(DBRoute.basedata, committed, null).first();
		assertEquals(queue, log.getResource());
		assertEquals(LocalTxLogStatus.PUBLISHED.getCode(), log.getStatus());

		String rolledBack;
		try (TXHandle h = TX.required("publish")) {
			Object ec = KdtxSupport.createSimpleEc("basedata");
			rolledBack = ((KdtxSuspendInfo) ec).getXid();
			KdtxSupport.register(ec, message("pear"), List.of(queue));
			// Marking rollback makes the close roll back, so the log row is never kept and the
			// transaction ends rolled back.
			h.markRollback();
		}
		assertEquals(0, LocalTxDbHelper.localTxLogCount(DBRoute.basedata, rolledBack));
		assertEquals(GlobalTxStatus.ROLLBACKED.getCode(), KdtxTestEnv.txStatus(rolledBack));
		// Delivery is asynchronous, so the test waits up to 5 s; only plum may arrive, since
		// pear's transaction rolled back.
		for (int i = 0; i < 50 && received.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("plum"), received);
	}

	private static Message message(String body) {
		Message message = new Message();
		message.setRegion("kdtx");
		message.setBody(body);
		return message;
	}
}
