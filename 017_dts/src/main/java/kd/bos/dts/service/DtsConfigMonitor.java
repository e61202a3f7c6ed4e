/*
 * Schedules the recurring DTS maintenance jobs and runs each one for every account of the current
 * environment. init starts them once: a config comparison every 120 s, a destination availability
 * check every 30 s, a retry-service check every 60 s, a consistency check-and-repair every few
 * hours, and a daily log purge. Each tick runs its job only while DTS is enabled and this node is
 * master. For each account, the job calls ThreadLifeCycleManager.start and creates a
 * RequestContext carrying that account and tenant id. queryAndSend pushes changed sync configs and
 * reports through a MonitorRecorder: the scheduled path passes a no-op recorder, and doInitConfig
 * passes one that feeds the status reporter.
 */
package kd.bos.dts.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.config.change.DtsConfigChangeNotifier;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.AddressStatus;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.init.MonitorRecorder;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.retry.RetryService;
import kd.bos.dts.retry.RetryStroage;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.instance.Instance;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ThreadLocals;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

public class DtsConfigMonitor {

	/**
	 * Guards init. compareAndSet lets only one caller, even among concurrent ones, create the
	 * schedulers.
	 */
	private static AtomicBoolean hasInited=new AtomicBoolean(false);

	public static final String DTS_CONFIG_CHANGE_KEY="dts_config_change_key";

	public static final String DTS_CONSISTENCE_CHECK_BEGIN="dts.consistence.check.begin";

	public static final String DTS_CONSISTENCE_CHECK_INTERVAL="dts.consistence.check.interval";

	/**
	 * Holder idiom: the instance is built on the first get(), and class initialization makes that
	 * creation happen once.
	 */
	private static class DtsConfigMonitorHolder{
		private static DtsConfigMonitor instance=new DtsConfigMonitor();
	}

	public static DtsConfigMonitor get() {
		return DtsConfigMonitorHolder.instance;
	}

	protected static void init() {
		if(hasInited.compareAndSet(false, true)) {
			// Three threads are shared by the compare, destination and retry jobs. With fixed-rate
			// scheduling, a run that overruns its period delays the next run instead of
			// overlapping it.
			ScheduledExecutorService es1 = Executors.newScheduledThreadPool(3);
			DtsConfigMonitor dcm=DtsConfigMonitor.get();
			es1.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(()->{
				Thread.currentThread().setName("DTSMonitor-Compare");
				// The enable and master checks are re-evaluated on every tick, so a change in
				// either takes effect without rescheduling.
				if(DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runCompareTask();
				}
				// Pool threads are reused across ticks, so thread locals are released after each
				// run.
				ThreadLocals.release();
			})
				, 1, 120, TimeUnit.SECONDS);
			es1.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(()->{
				Thread.currentThread().setName("DTSMonitor-CheckDestination");
				if(DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runCheckDestinationTask();
				}
				ThreadLocals.release();
			})
				, 10, 30, TimeUnit.SECONDS);
			es1.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(()->{
				Thread.currentThread().setName("DTSMonitor-CheckRetryService");
				if(DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runCheckRetryServiceTask();
				}
				ThreadLocals.release();
			})
				, 10, 60, TimeUnit.SECONDS);
			// The consistency check and repair gets its own single daemon thread, so a long repair
			// cannot hold up the short-period jobs.
			ScheduledExecutorService es = Executors.newScheduledThreadPool(1,new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r,"DTSMonitor-CheckAndModifyTask-");
					t.setDaemon(true);
					return t;
				}

			});
			// Both values are in hours and default to a first run after 1 hour, then every 4
			// hours. A negative begin value becomes Integer.MAX_VALUE hours, which in practice
			// means the check never starts.
			int delayInitialCheck=Integer.getInteger(DTS_CONSISTENCE_CHECK_BEGIN, 1);
			if(delayInitialCheck < 0) {
				delayInitialCheck=Integer.MAX_VALUE;
			}

			es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(()->{
				if(DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runCheckAndModifyTask();
				}
			})
					,delayInitialCheck  ,Integer.getInteger(DTS_CONSISTENCE_CHECK_INTERVAL, 4),TimeUnit.HOURS);

			// The same variable is reused for a new single-thread pool for the daily purge.
			es = Executors.newScheduledThreadPool(1);
			long period = 1000 * 60 * 60 * 24;
			long initDelay = DateUtil.getTimeMillis("03:00:00") - System.currentTimeMillis();
			// If the computed delay is not positive, one period of 86,400,000 ms is added. For
			// example, -7,200,000 ms becomes 79,200,000 ms (22 hours).
			initDelay = initDelay > 0 ? initDelay : period + initDelay;
			es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
				Thread.currentThread().setName("DTSMonitor-DeleteDtsMonitorLog");
				if (DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runDeleteDtsMonitorLogTask();
				}
				ThreadLocals.release();
			}), initDelay, 1000 * 60 * 60 * 24, TimeUnit.MILLISECONDS);

		}
	}

	/**
	 * For each DTS-enabled account, runs Checker.checkAndRepair on every snapshot config item and
	 * logs each result, the time per account and the total time for the cluster. A failing item is
	 * logged without stopping the other items, and a failing account is logged without stopping
	 * the other accounts.
	 */
	private void runCheckAndModifyTask(){
		List<Account> accounts=DtsUtils.getAllAccountsOfCurrentEnv();
		long clusterStart=System.currentTimeMillis();
		accounts.forEach(account->{
				ThreadLifeCycleManager.start();
				RequestContext context = RequestContext.create();
				context.setAccountId(account.getAccountId());
				context.setTenantId(account.getTenantId()); // 同样应该设置租户id

				// The return only leaves the lambda, so it skips this account and moves on to the
				// next one.
				if(UpgraderStatus.status.isUpgradering()){
					return;// 跳过升级期间的定时任务
				}
				//执行业务逻辑
				try {
					if(DtsAccountPower.isAccountDtsEnable()) {
						long accountStart=System.currentTimeMillis();

						Map<String,SyncConfigInfo>configs=DtsSnapConfigDao.instance.getConfigItems();
						configs.forEach((k,v)->{
							// Only items in the working state are checked. Any other status is
							// skipped.
							if(ConfigureItemStatus.working != v.getStatus()) {
								return;
							}
							// Builds the transfer rule from the item's own fields, so the resolved
							// DestinationRuleConfig matches the stored item.
							DestinationTransRule rule = new DestinationTransRule();
							rule.setBusinessType(v.getBusinessType());
							rule.setRegion(v.getRegion());
							rule.setType(DestinationType.getType(v.getDestinationtype()));
							rule.setMappingrule(v.getMappingrule());

							DestinationRuleConfig destinationConfig = DestinationRuleConfig.get(v.getEntitynumber(), rule);
							try {
								Map<String, Object> result = Checker.checkAndRepair(destinationConfig);
								StringBuilder checkResult=new StringBuilder();
								// Produces text of the form "showName[result],".
								checkResult.append(destinationConfig.getShowName()).append("[").append(result).append("],");
								ExceptionLogger.log(DtsConfigMonitor.class, String.format("%s DTS CheckAndModifyTask result: %s ",account.getAccountId(),checkResult.toString()));
							}catch(Exception e1) {
								ExceptionLogger.log(DtsConfigMonitor.class, String.format("%s run DTS CheckAndModifyTask error ",destinationConfig.getShowName()),e1);
							}
						});
						ExceptionLogger.log(DtsConfigMonitor.class,String.format("%s DTS CheckAndModifyTask spends %s ms",account.getAccountId(),(System.currentTimeMillis()-accountStart)));
					}
				}catch (final Exception e) {
					ExceptionLogger.log(DtsConfigMonitor.class, "run DTS CheckAndModifyTask error ",e);
				}finally{
					ThreadLifeCycleManager.end();
				}
		});
		ExceptionLogger.log(DtsConfigMonitor.class,String.format("Cluster %s`s DTS CheckAndModifyTask spends %s ms",Instance.getClusterName(),(System.currentTimeMillis()-clusterStart)));
	}


	/**
	 * Pushes changed configs for each account through the no-op recorder. Exceptions are caught
	 * per account, so one failure does not stop the loop.
	 */
	public void runCompareTask() {
		// 获取到所有账套
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();

		accounts.forEach(account -> {
			ThreadLifeCycleManager.start();
			RequestContext context = RequestContext.create();
			context.setAccountId(account.getAccountId());
			context.setTenantId(account.getTenantId()); // 同样应该设置租户id

			if(UpgraderStatus.status.isUpgradering()){
				return;// 跳过升级期间的定时任务
			}

			try {
				queryAndSend();
			} catch (Exception e) {
				//记录处理异常的异常信息
				ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor error ", e);
			} finally {
				ThreadLifeCycleManager.end();
			}

		});
	}

	/**
	 * Runs RetryService.checkAndModify only for accounts whose DTS power is enabled.
	 */
	public void runCheckRetryServiceTask() {
		// 获取到所有账套
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
		accounts.forEach(account -> {
			ThreadLifeCycleManager.start();
			RequestContext context = RequestContext.create();
			context.setAccountId(account.getAccountId());
			context.setTenantId(account.getTenantId()); // 同样应该设置租户id


			if(UpgraderStatus.status.isUpgradering()){
				return;// 跳过升级期间的定时任务
			}
			try {
				if(DtsAccountPower.isAccountDtsEnable()){
					RetryService.checkAndModify();
				}
			} catch (Exception e) {
				//记录处理异常的异常信息
				ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor runCheckRetryServiceTask error ", e);
			} finally {
				ThreadLifeCycleManager.end();
			}
		});
	}
	/**
	 * Reconciles destination status for each account through checkDestination. Errors are logged
	 * per account.
	 */
	public void runCheckDestinationTask() {
		// 获取到所有账套
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
		accounts.forEach(account -> {
			ThreadLifeCycleManager.start();
			RequestContext context = RequestContext.create();
			context.setAccountId(account.getAccountId());
			context.setTenantId(account.getTenantId()); // 同样应该设置租户id

			if(UpgraderStatus.status.isUpgradering()){
				return;// 跳过升级期间的定时任务
			}
			try {
				checkDestination();
			} catch (Exception e) {
				//记录处理异常的异常信息
				ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor checkDestination error ", e);
			} finally {
				ThreadLifeCycleManager.end();
			}
		});
	}

	/**
	 * Keeps each destination's stored status in line with its reachability. A working destination
	 * that is unavailable is suspended, and a suspended destination that is available again is
	 * resumed. Other statuses are left as they are.
	 */
	private void checkDestination() {



		if(DtsAccountPower.isAccountDtsEnable()) {
			List<AddressStatus> ls = DtsSnapConfigDao.instance.getDestinationInfoForWork();
			ls.forEach(v -> {
				String destype = v.getDestinationtype();
				String region = v.getRegion();
				String status = v.getStatus();
				if (ConfigureItemStatus.working.getName().equals(status)) {
					if (!DestinationCheckerFactory.getChecker(destype, region).isAvailable()) {
						DtsSnapConfigDao.instance.suspend(destype, region);
					}
				} else if (ConfigureItemStatus.suspend.getName().equals(status)) {
					if (DestinationCheckerFactory.getChecker(destype, region).isAvailable()) {
						// The retry list is read only when a resume happens, and it is handed to
						// resume as the notResume ids.
						List<Long> notResume = RetryStroage.get().queryRetryList();
						DtsSnapConfigDao.instance.resume(destype, region, notResume);
					}
				}
			});
		}
	}


	/**
	 * Runs the same flow as queryAndSend(MonitorRecorder), with callbacks that record nothing.
	 */
	public void queryAndSend() {
		queryAndSend(new MonitorRecorder() {

			@Override
			public void recordFind(List<SyncConfigCompareInfo> configList) {

			}

			@Override
			public void recordSend(SyncConfigCompareInfo configInfo) {

			}

			@Override
			public void recordNotAvailable(SyncConfigCompareInfo configInfo) {

			}
		});

	}

	/**
	 * Runs the comparison asynchronously through ThreadPools.executeOnce, so this method returns
	 * before any config is sent. Every outcome is reported to the status reporter.
	 */
	public void doInitConfig() {
		MonitorRecorder recorder=new MonitorRecorder() {

			@Override
			public void recordFind(List<SyncConfigCompareInfo> configList) {
				// Each compare entry is reported in its toString form.
				List<String> ls=new ArrayList<String>();
				configList.forEach(v->ls.add(v.toString()));
				DtsStatusReporterFactory.get().confInitFoundReport(ls,DtsStatusType.CONFIG_CHANGED_NOT_FOUND);
			}

			@Override
			public void recordSend(SyncConfigCompareInfo configInfo) {
				DtsStatusReporterFactory.get().confInitReport(configInfo.getDestinationEntityConfig(),configInfo.getOperationStates().getName(),DtsStatusType.CONFIG_SENDED);

			}

			@Override
			public void recordNotAvailable(SyncConfigCompareInfo configInfo) {
				DtsStatusReporterFactory.get().confInitReport(configInfo.getDestinationEntityConfig(),configInfo.getOperationStates().getName(),DtsStatusType.CONFIG_NOT_SEND_UNAVAIABLE);

			}
		};
		ThreadPools.executeOnce("DtsConfigMonitor", ()->{ queryAndSend(recorder);});

	}

	/**
	 * Every changed config from getDtsConfigChanged is checked against its destination type and
	 * region. A reachable one is sent and passed to recordSend. An unreachable one is passed to
	 * recordNotAvailable, logged, written to the oplog and reported as an error. When account DTS
	 * is disabled, nothing is sent or recorded.
	 */
	public void queryAndSend(MonitorRecorder recorder) {
		if(DtsAccountPower.isAccountDtsEnable()) {
			List<SyncConfigCompareInfo> compareList = DtsSnapConfigDao.instance.getDtsConfigChanged();
			compareList.forEach(v -> {
				if (DestinationCheckerFactory.getChecker(v.getDestinationtype(), v.getRegion()).isAvailable()) {
					sendConfig(v);
					recorder.recordSend(v);
				} else {
					recorder.recordNotAvailable(v);
					final String msg = "DTS destination address not avaiable for  " + v;
					ExceptionLogger.log(DtsConfigMonitor.class, msg);
					// The exception is created but never thrown. It exists only to supply stack
					// text to the oplog and the error report.
					Exception e = new RuntimeException(msg);
					Oplog.get().error(v, ExceptionLogger.getStack(e));
					DtsStatusReporterFactory.get().confInitReportError(e,v.getDestinationEntityConfig());
				}
			});
			// recordFind is called only with an empty list. doInitConfig reports that case as
			// CONFIG_CHANGED_NOT_FOUND.
			if (compareList.size() == 0) {
				recorder.recordFind(compareList);
			}
		}

	}

	/**
	 * Puts the compare info under DTS_CONFIG_CHANGE_KEY and sends it to the init_config_queue in
	 * the "dts" region, then records submit_sync_task in the oplog. The queue definition is made
	 * sure to exist before the send.
	 */
	private void sendConfig(SyncConfigCompareInfo v) {
		Map<String,Object> m =new HashMap<String,Object>();
		m.put(DTS_CONFIG_CHANGE_KEY, v);
		String businessType = v.getBusinessType();
		String entityNumber = v.getEntitynumber();
		// The change notification, with the appid resolved from the entity number, fires only when
		// initQueueIfAbsent returns false.
		if(!DtsMQueueDefManager.initQueueIfAbsent(businessType,entityNumber)) {
			String appid = DtsConfig.get().getAppidByEntityNumber(entityNumber);
			DtsConfigChangeNotifier.fireDtsConfigChangeNotify(businessType, entityNumber, appid);
		}
		DtsMsgSender.send("dts","kd.bos.service.dts.init_config_queue", m);
		Oplog.get().recordTask(v, Status.submit_sync_task);
	}

	/**
	 * For each DTS-enabled account, removes the data-sync log and then deletes Elasticsearch
	 * documents that are older than the retention window. Unlike the other jobs, this one does not
	 * check the upgrade status.
	 */
	private void runDeleteDtsMonitorLogTask() {
		// 获取到所有账套
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
		accounts.forEach(account -> {
			ThreadLifeCycleManager.start();
			RequestContext context = RequestContext.create();
			context.setAccountId(account.getAccountId());
			context.setTenantId(account.getTenantId()); // 同样应该设置租户id
			try {
				// 删除dts配置toESLog日志
				if (DtsAccountPower.isAccountDtsEnable()) {

					// Boolean.getBoolean is true only when the system property is "true" (case
					// ignored). Any other value or no value lets the purge run.
					if (!Boolean.getBoolean("dts.log.keep")) {
						try {
							DtsSnapConfigDao.instance.deleteDataSyncLog();
						} catch (Exception e) {
							ExceptionLogger.error(DtsConfigMonitor.class, "dts delDtsMonitorLog error", e);
						}
					}

					// 默认仅保留一周的日志
					String logDay = System.getProperty("dts.monitor.log.day", "7");
					// With the default of 7, the cutoff is the start of today minus 7 days. lte
					// also deletes documents stamped at exactly that millisecond. A non-numeric
					// value throws here, and the outer catch logs it, so the Elasticsearch delete
					// is skipped for that account.
					Date beforeDay = DateUtil.addDay(DateUtil.getNowDayBegin(), -Integer.parseInt(logDay));
					DeleteByQueryRequest request = new DeleteByQueryRequest(StoreageHelper.indexName);
					QueryBuilder queryBuilder = QueryBuilders.rangeQuery("dts_timestap").lte(beforeDay.getTime());
					request.setQuery(queryBuilder);
					long delNum = 0;
					try {
						BulkByScrollResponse response = StoreageHelper.getRestClient().deleteByQuery(request,
								RequestOptions.DEFAULT);
						// The deleted count is read from the bulk response only so that it can be
						// logged.
						delNum = response.getStatus().getDeleted();
						ExceptionLogger.log(DtsConfigMonitor.class, "dts delete monitor log time:{}, num={}:", new Date(), delNum);
					} catch (IOException e) {
						ExceptionLogger.error(DtsConfigMonitor.class, "dts delDtsMonitorLog error", e);
					}
				}
			} catch (Exception e) {
				ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor runDeleteDtsMonitorLogTask error ", e);
			} finally {
				ThreadLifeCycleManager.end();
			}
		});

	}



}
