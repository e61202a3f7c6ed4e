/*
 * Reacts on the master node to a sync-config change by making sure a queue exists for the changed
 * business type and entity, then starting a consumer for each of that pair's queues. The work runs
 * on a pool thread with a request context built from the change info's account and tenant.
 * onConfigChange waits on a latch until that work ends.
 */
package kd.bos.dts.service;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dts.config.change.DtsConfigChangeInfo;
import kd.bos.dts.config.change.DtsConfigChangeListener;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

/**
 * 数据同步, 同步配置发生变更事件的主节点监听实现
 *
 */
public class DtsConfigChangeMasterListenerImpl implements DtsConfigChangeListener {

    private String appid;

    public DtsConfigChangeMasterListenerImpl(String appid) {
        this.appid = appid;
    }

    @Override
    public void onConfigChange(DtsConfigChangeInfo info){
        // 检查当前租户是否需要增加队列, 队列可能还没加
        CountDownLatch latch = new CountDownLatch(1);
        ThreadPools.executeOnce("DtsConfigChangeMasterListener-Change", () -> {
            try {
                ThreadLifeCycleManager.start();
                RequestContext context = RequestContext.create();
                context.setAccountId(info.getAccountId());
                context.setTenantId(info.getTenantId());

                String businessType = info.getBusinessType();
                String entityNumber = info.getEntityName();
                // The queue is created before the names are read, so a queue needed only by this
                // change is included and started.
                DtsMQueueDefManager.initQueueIfAbsent(businessType, entityNumber);
                Set<String> queueNames = DtsMQueueDefManager.getDtsQueueNames(businessType, entityNumber);
                for (String queueName : queueNames){
                    Consumer conumer = QueueManager.getLazyInitConsumer("dts",queueName);
                    DtsMQueueDefManager.start(conumer);
                }
            } finally {
                // The countdown is in finally, so onConfigChange returns even when queue setup
                // throws.
                latch.countDown();
                ThreadLifeCycleManager.end();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {

        }
    }
}
