/*
 * Base class for message publishers. It holds per-app switches that block or redirect publishing,
 * and it ties MQ transaction records to the surrounding database transaction so they are rolled
 * back together. It also registers distributed-transaction messages and checks payload size. The
 * static maps are shared across the whole process by all subclasses. Subclasses supply begin,
 * commit and rollback, while publish, publishConfirm and close do nothing here.
 */
package kd.bos.mq.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;

/**
 * 消息发布者基础支持功能
 */
public abstract class PublisherSupport implements MessagePublisher {


    private static Log logger = LogFactory.getLog(PublisherSupport.class);
    //发送mq的开关
    private static Map<String, Boolean> messageSendController = new ConcurrentHashMap<>(8);
    //是否改变mq的开关
    private static Map<String, Boolean> messageChangeController = new ConcurrentHashMap<>(8);

    /**
     * The isTransactional argument is not stored or used.
     */
    protected PublisherSupport(boolean isTransactional) {
    }

    protected abstract void _beginTrans();

    protected abstract void _commitTrans();

    protected abstract void _rollbackTrans();

    @Override
    public void publish(byte[] message) {
    }

    @Override
    public void $$publishConfirm(byte[] message) {
    }
    /**
     * 用来判断发送mq的开关
     * 如果申请了，则开关关闭，不能发送mq
     * 如果没有申请，则开关打开，可以发送mq
     */
    protected static boolean isCanPublishMessage(String queueNameWithAppGroup) {
        // The queue definition is looked up by real queue name with an empty region. A null appid
        // means the queue is not bound to an app.
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueNameWithAppGroup);
        String appId = queueDef.getAppid();
        if (appId == null) {
            //非动态mq的情况，一直都后控.
            return true;
        } else {
            // The default is true, and it becomes false only after $$disablePublishMessage has
            // been called for that appid.
            return messageSendController.getOrDefault(appId, true);
        }
    }

    protected static boolean isChangePublishMessage(String appId) {
        // The default is false, and it becomes true only after $$changePublishMessage has been
        // called for that appid.
        return messageChangeController.getOrDefault(appId, false);
    }

    protected static String getStandardQueue(String queueNameWithAppGroup) {
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueNameWithAppGroup);
        if (queueDef.getAppid() == null) {//非动态mq的情况，依然为原来的queueName.
            return queueNameWithAppGroup;
        } else {
            if (isChangePublishMessage(queueDef.getAppid())) {
                // When switched, the name is translated through QueueManager's queue-name map.
                // Map.get returns null if that name has no entry.
                return QueueManager.getQueueNameMap().get(queueNameWithAppGroup);
            } else {
                return queueNameWithAppGroup;
            }
        }
    }
    /**
     * Database transaction ids that already have a commit listener, so that each transaction gets
     * only one listener however many messages it records.
     */
    private static Set<Long> dbTxIds = ConcurrentHashMap.newKeySet();
    /**
     * MQ transaction xids recorded within each DB transaction.
     */
    private static Map<Long, List<String>> dbTxXids = new ConcurrentHashMap<>();
    /**
     * 记录MQ事务消息
     * @param dtxId
     * @param message
     */
    protected final void recordMqTrans(String dtxId, Message message) {

        //建立本次mq事务的记录。
        String xid = String.valueOf(IDService.get().genLongId());
        // The xid is stored against dtxId before the message is tagged with it.
        TranscationSupport.instance().insert(dtxId, xid);

        message.setTranscationTag(xid);
        message.setRouteKey(dtxId);
        // 长事务
        message.setRetryTimes(TranscationSupport.longTxDelayStrategyEnable() ? 0 : -1);

        // The current database transaction's id groups all xids recorded within it.
        long dbTxId = TX.__getTXContext().id();
        dbTxXids.computeIfAbsent(dbTxId, k -> new CopyOnWriteArrayList<>()).add(xid);
        // add returns true only on the first record in this database transaction, which is the
        // only time a listener is registered.
        if(dbTxIds.add(dbTxId)){
            TX.addCommitListener(new CommitListener(){
                @Override
                public void onCommitted() {
                    // On commit the xids are dropped, not rolled back.
                    dbTxXids.remove(dbTxId);
                    dbTxIds.remove(dbTxId);
                }

                @Override
                public void onRollbacked() {
                    try {
                        // On rollback each recorded xid is rolled back in the order it was
                        // recorded. If one call throws, the rest are not attempted.
                        List<String> xids = dbTxXids.remove(dbTxId);
                        if (xids != null) {
                            for (String txXid : xids) {
                                TranscationSupport.instance().xidRollBack(txXid);
                            }
                        }
                    } finally {
                        // The id is cleared even if an xid rollback throws, so the id can register
                        // a listener again.
                        dbTxIds.remove(dbTxId);
                    }
                }
            });
        }

    }

    /**
     * Stamps the routing fields on the message, then registers it with a simple context built from
     * routKey, with realQueueName as the only business entry.
     */
    protected final void startDTXAndRegistry(Message message, String routKey, String region, String realQueueName) {
        message.setRealQueueName(realQueueName);
        message.setRegion(region);
        message.setRouteKey(routKey);

        Object ec = KdtxSupport.createSimpleEc(routKey);
        List<String> biz = new ArrayList<>();
        biz.add(realQueueName);
        KdtxSupport.register(ec, message, biz);
    }

    protected final void checkPayload(byte[] bytes, String mqName) {
        // With the property unset, the limit is 10485760 + 21 = 10485781 bytes. The property is
        // re-read on every call, and a non-numeric value throws NumberFormatException.
        int limit = Integer.parseInt(System.getProperty("mq.message.payload", "10485760")) + 21;//消息体上限，额外加21字节
        if (bytes.length > limit) {
            // Throws only when mq.message.overload.throw is "true". Otherwise an oversized
            // message, for example 10485782 bytes, is only logged and the method returns normally.
            if(Boolean.parseBoolean(System.getProperty("mq.message.overload.throw", "false"))) {
                throw new KDException(BosErrorCode.mqException, String.format("message body overload,limit %s bytes,actual %s bytes  ,queue %s", limit, bytes.length, mqName));
            }else {
                logger.error("publish0 overload", new KDException(BosErrorCode.mqException, String.format("message body overload,limit %s bytes,actual %s bytes ,queue %s", limit, bytes.length, mqName)));
                
            }
        }
    }

    /**
     * 禁用掉当前服务的消息发送。当前服务发布的所有变更消息都无法发送到对应路由。
     */
    public static void $$disablePublishMessage(String appid) {
        // putIfAbsent means the first call wins. Nothing in this class resets the switch to true.
        messageSendController.putIfAbsent(appid, false);
    }

    /**
     * 改变目前的发送消息.
     */
    public static void $$changePublishMessage(String appid) {
        // As with disabling, the first call fixes the value, and nothing here turns the switch off
        // again.
        messageChangeController.putIfAbsent(appid, true);
    }

    @Override
    public void close() {
    }
}
