/*
 * Starts and stops the DTS message-queue consumers of one app id on the master node as accounts
 * are enabled or disabled. enable runs its work on a pool thread and waits on a latch. The work
 * builds a request context, starts the consumers, initialises the data sync config cache and, for
 * the "dts" app only, initialises tables, empties the config snapshot table and reloads the
 * config. disable stops the same consumers on the caller's own thread. Both paths pick their
 * queues through getCurrentDtsQueueNames, and they register or remove those names with the queue
 * manager under the app id.
 */
package kd.bos.dts.service;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.init.table.TableInitialize;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPowerListener;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

/**
 * 数据同步服务, master节点需要监听的逻辑
 *
 */
public class DtsAccountPowerMasterListenerImpl implements DtsAccountPowerListener {

    /**
     * This value is compared, ignoring case, with "dts" and with the app id parsed from each queue
     * name.
     */
    private String appid;

    public DtsAccountPowerMasterListenerImpl(String appid) {
        this.appid = appid;
    }

    @Override
    public void disable(Account account) {
        try {
            ThreadLifeCycleManager.start();
            // The context is scoped by the ThreadLifeCycleManager start and end calls around it,
            // so the consumer lookup sees this account.
            RequestContext context = RequestContext.create();
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());
            stopDtsMqConsumer();
        } finally {
            ThreadLifeCycleManager.end();
        }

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

                startDtsMqConsumer();

                DataSyncConfigCache.get().initConfig();

                // Only the "dts" app, in any letter case, does table setup and config reload.
                if (appid.equalsIgnoreCase("dts")) {
                    TableInitialize.initTable();
                    try(TXHandle tx = TX.requiresNew();
                        DtsThreadContext dtsContext = DtsThreadContext.create()
                    ){
                        // The snapshot table is emptied in its own new transaction before
                        // doInitConfig runs, so the config initialisation starts from an empty
                        // table.
                        DB.execute(DBRoute.basedata, "delete from t_dts_syncconfigsnapshot");
                    }

                    DtsConfigMonitor.get().doInitConfig();

                }
            } finally {
                // The countdown is in finally and comes before end, so enable returns even when a
                // step throws.
                latch.countDown();
                ThreadLifeCycleManager.end();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {

        }
    }

    private void startDtsMqConsumer() {
        // Queue definitions are loaded first, so the names read next reflect the current account.
        DtsMQueueDefManager.initCurrentDtsQueueDefs();
        Set<String> queueNames = getCurrentDtsQueueNames();
        for (String queueName : queueNames) {
            Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
            DtsMQueueDefManager.start(conumer);
        }
        // 记录当前账套需要部署或者已经部署的队列名称
        DtsMQueueDefManager.addQueueNamesForAccountEnable(appid, queueNames);
    }

    private void stopDtsMqConsumer() {
        // 停止当前账套对mq队列的消费
        Set<String> queueNames = getCurrentDtsQueueNames();
        for (String queueName : queueNames) {
            Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
            DtsMQueueDefManager.stop(conumer);
        }
        // 移除当前账套需要部署或者已经部署的队列名称
        DtsMQueueDefManager.removeQueueNamesForAccountDisenable(appid, queueNames);

    }

    /**
     * When dtsBizRunEnable is on, only queues whose name yields this listener's app id (ignoring
     * case) are kept. Otherwise the manager's full set is returned as it is.
     */
    private Set<String> getCurrentDtsQueueNames() {
        Set<String> currentDtsQueueNames = DtsMQueueDefManager.getCurrentDtsQueueNames();
        Set<String> queueNames = new HashSet<>(2);
        if (DtsUtils.dtsBizRunEnable()) {
            for (String queueName : currentDtsQueueNames) {
                String splitAppid = DtsUtils.getAppidBuQueueName(queueName);
                if (appid.equalsIgnoreCase(splitAppid)) {
                    queueNames.add(queueName);
                }
            }
        } else {
            queueNames = currentDtsQueueNames;
        }
        return queueNames;
    }
}
