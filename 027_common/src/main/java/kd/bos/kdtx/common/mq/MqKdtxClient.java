/*
 * Callers must call createSimpleEc first, which begins the kdtx transaction and returns its
 * suspend info, then call register inside the open database transaction that carries the message.
 * register writes the message as a local log row on the message's route and adds a commit
 * listener; after commit the listener publishes unpublished rows and ends the kdtx transaction as
 * committed, after rollback it only ends it as rolled back. end temporarily swaps the request's
 * xid so the end call targets the right transaction.
 */
package kd.bos.kdtx.common.mq;

import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.localtx.LocalTxLog;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;

/**
 * The kdtx client of 033's transactional messages: each message begins an eventual-consistency
 * transaction of scene mq_publisher, is kept as a local-tx log branch in the database transaction
 * that publishes it (route of the message), and the kdtx transaction commits or rolls back with it.
 * Once the database transaction has committed, the logged message is published to its queues.
 */
public class MqKdtxClient implements KdtxSupport.Client {

    @Override
    public Object createSimpleEc(String routKey) {
        // The auto-inserted scene must exist before the transaction refers to its code.
        ReliableCommonService.createMqSceneIfNeed(ReliableCommonService.AUTO_INSERT_SCENES);
        // Scene, type and route go through DtxContext, since the begin call gets only an empty
        // DtxParas.
        DtxContext.setTxCode(ReliableCommonService.AUTO_INSERT_SCENES);
        DtxContext.setTxType(String.valueOf(DtxType.EC.getCode()));
        DtxContext.setDbRoute(routKey);
        try {
            InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(new DtxParas());
        } catch (Exception e) {
            // Any failure of the begin call surfaces as an unchecked KdtxException.
            throw new KdtxException(e);
        }
        KdtxSuspendInfo ec = new KdtxSuspendInfo();
        // The begin call left the new xid in the request context, which is read here.
        ec.setXid(KdtxRequestContext.get().getXid());
        ec.setRouteKey(routKey);
        ec.setScenesCode(ReliableCommonService.AUTO_INSERT_SCENES);
        ec.setDtxType(DtxType.EC.getCode());
        return ec;
    }

    @Override
    public void register(Object ec, Message message, List<String> biz) {
        KdtxSuspendInfo info = (KdtxSuspendInfo) ec;
        DtxParas paras = new DtxParas();
        paras.setXid(info.getXid());
        paras.setSceneCode(info.getScenesCode());
        paras.setResource(String.join(",", biz));
        paras.setParamType(Message.class.getName());
        paras.setParasBytes(JsonUtils.serialization(message));
        // The row is inserted on the message's route within the caller's database transaction, so
        // it commits or rolls back with the business data.
        LocalTxDbHelper.insert(DBRoute.of(info.getRouteKey()), info.getXid(), paras);
        // On commit, end runs in finally, so the kdtx transaction is ended as committed even if
        // publishing throws; on rollback nothing is published.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                try {
                    publish(DBRoute.of(info.getRouteKey()), info.getXid());
                } finally {
                    end(info.getXid(), InvokeType.TX_COMMIT);
                }
            }

            @Override
            public void onRollbacked() {
                end(info.getXid(), InvokeType.TX_ROLLBACK);
            }
        });
    }

    /**
     * Publishes the body of each still unpublished logged message of the xid to its queues (real
     * queue names, in the message's region) and marks the log published.
     */
    private static void publish(DBRoute route, String xid) {
        for (LocalTxLog log : LocalTxDbHelper.getLocalTxLogList(route, xid, null)) {
            // Rows already published are skipped, so a second run over the same xid does not send
            // them again.
            if (log.getStatus() != LocalTxLogStatus.UNPUBLISHED.getCode()) {
                continue;
            }
            Message message = (Message) JsonUtils.deSerialization(log.getParaBytes());
            // resource is register's comma-joined queue list; biz ["q1","q2"] becomes "q1,q2" and
            // the body goes to q1 then q2.
            for (String queue : log.getResource().split(",")) {
                MessagePublisher publisher = MQFactory.get().$createPublisherWithRealQueueName(message.getRegion(), queue);
                try {
                    publisher.publish(message.getBody());
                } finally {
                    // The publisher is closed even when publish throws.
                    publisher.close();
                }
            }
            // Moves the row from UNPUBLISHED to PUBLISHED; a publish that threw leaves it
            // unpublished and the loop stops there.
            LocalTxDbHelper.updateLocalBranchStatus(route, xid, log.getSeq(), LocalTxLogStatus.PUBLISHED,
                    LocalTxLogStatus.UNPUBLISHED);
        }
    }

    private static void end(String xid, InvokeType type) {
        // The listener may run while another xid is current, so the given xid is set only for this
        // call and the previous one restored in finally.
        String current = KdtxRequestContext.get().getXid();
        KdtxRequestContext.get().setXid(xid);
        try {
            InvokerFactory.getTCCInvoker(type).doInvoke(new DtxParas());
        } catch (Exception e) {
            throw new KdtxException(e);
        } finally {
            KdtxRequestContext.get().setXid(current);
        }
    }
}
