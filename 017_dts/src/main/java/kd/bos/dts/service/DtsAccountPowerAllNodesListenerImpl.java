/*
 * Runs on every node when an account is enabled. A pool thread builds a request context for the
 * account and, when DTS queue splitting is on, loads the current queue definitions. enable waits
 * on a latch until that task ends, and disable does nothing.
 */
package kd.bos.dts.service;

import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsUtils;
import kd.bos.orm.datasync.DtsAccountPowerListener;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

/**
 * 数据同步服务, 各个节点都需要监听的逻辑
 *
 */
public class DtsAccountPowerAllNodesListenerImpl implements DtsAccountPowerListener {

    @Override
    public void disable(Account account) {

    }

    @Override
    public void enable(Account account) {
            CountDownLatch latch = new CountDownLatch(1);
            ThreadPools.executeOnce("DtsAccountPowerListener-Enable", () -> {
                try {
                    ThreadLifeCycleManager.start();
                    RequestContext context = RequestContext.create();
                    context.setAccountId(account.getAccountId());
                    context.setTenantId(account.getTenantId());

                    if (DtsUtils.isDtsQueueSplit()) {
                        DtsMQueueDefManager.initCurrentDtsQueueDefs();
                    }
                } finally {
                    ThreadLifeCycleManager.end();
                    // The countdown is in finally, so enable returns even when the queue
                    // initialisation throws.
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {

            }
        }


}
