/*
 * Framework service that starts DTS. When DTS is enabled, start registers an account-power
 * listener and a KSQL hook that passes each statement and its parameters to DtsSqlHandler. It then
 * initializes every account in parallel and blocks until all of them finish. started is set even
 * if this fails.
 */
package kd.bos.dts.service;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.table.TableInitialize;
import kd.bos.dts.ksql.DtsSqlHandler;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.ksql.shell.DtsSqlHandle;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.WebPortUtil;

public class DtsInitService implements Service {
	private boolean started;
	/**
	 * Distributed cache that marks, per cluster and account, that tables were initialized. Later
	 * starts skip TableInitialize while the key lives (30 days).
	 */
	private DistributeSessionlessCache cuationStore=CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dts");

	@Override
	public String getName() {
		return "DtsInitService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void stop() {
	}

	@Override
	public void start() {
		try {
			if(DtsUtils.dtsEnable()) {
				DtsAccountPower.registerListener(new DtsAccountPowerAllNodesListenerImpl());
				// KSQL 变更捕获: KDStatement 执行的每条 ksql 及 DB 预编译执行的写 (带参数) 交给 DtsSqlHandler
				DtsSqlHandle.register((ksql, params) -> {
					// A handler failure is logged here rather than thrown back to the code that
					// fired the hook.
					try {
						DtsSqlHandler.handle(ksql, params);
					} catch (Exception e) {
						ExceptionLogger.log(DtsSqlHandler.class, "DtsSqlHandler error, sql:" + ksql, e);
					}
				});
				dtsInitTask();
			}
		}catch (final Exception e) {
			ExceptionLogger.log(DtsInitService.class, "DtsInitService error ", e);
		}finally {
			// This runs in finally, so the service reports itself as started even when
			// initialization threw.
			started=true;
		}
	}


	/**
	 * Static queue definitions are set up first. Accounts then run on 8 threads. Each task counts
	 * the latch down in finally, so await returns even when tasks fail. With no accounts the latch
	 * starts at zero and await returns at once.
	 */
	private void dtsInitTask() {
		DtsMQueueDefManager.initStaitcDtsQueueDefs();
		List<Account> accounts=DtsUtils.getAllAccountsOfCurrentEnv();
		ExecutorService es = Executors.newFixedThreadPool(8);
		CountDownLatch latch=new CountDownLatch(accounts.size());
		accounts.forEach(account->es.submit(()->{
			try {
				DtsAccountPower.setAccountDtsPower(account);
				// Account power is set on every node, but queue, table and config init run only on
				// combined web/microservice nodes or on non-web nodes.
				if(Instance.isWebMserviceInOne() || !WebPortUtil.isWebNode()){
					ThreadLifeCycleManager.start();
					RequestContext context = RequestContext.create();
					context.setAccountId(account.getAccountId());
					context.setTenantId(account.getTenantId());	// 同样应该设置租户id

					if(DtsAccountPower.isAccountDtsEnable()) {
						DtsMQueueDefManager.initCurrentDtsQueueDefs();
						String key=getAccountKey(account.getAccountId());
						if(!cuationStore.contains(key)) {
							TableInitialize.initTable();
							cuationStore.put(key, key, 3600 * 24 * 30);	// 30天
						}

						if(!UpgraderStatus.status.isUpgradering()){
							DataSyncConfigCache.get().initConfig();
						}
					}
				}
			}catch(final Exception e1) {
				ExceptionLogger.log(DtsInitService.class, "dtsInitTableTask error ",e1);
			}finally {
				latch.countDown();
				ThreadLifeCycleManager.end();
			}


		}));

		try {
			// If the wait is interrupted, the interruption is logged and the pool is still shut
			// down.
			latch.await();
		} catch (final InterruptedException e) {
			ExceptionLogger.log(DtsInitService.class, "dtsInitTableTask await error ",e);
		}
		es.shutdown();
	}

	private String getAccountKey(final String accountId) {
		// For example, cluster "c1" and account "100" give "dts-c1-100".
		return "dts-"+Instance.getClusterName()+"-"+accountId;
	}
}
