/*
 * Refreshes long-running committing transactions: run copies BaseTcState's committing map and
 * passes it to report with status COMMITTING. The whole run sits between ThreadLifeCycleManager
 * start and end calls.
 */
package kd.bos.kdtx.server.tasks;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.AccountInfo;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Report long committing transactions
 *
 */
public class ReportCommittingTask extends AbstractReportTask {
	private static final Log logger = LogFactory.getLog(ReportCommittingTask.class);

	@Override
	public void run() {
		try {
			ThreadLifeCycleManager.start();

			// 获取committingMap
			logger.info("Report Committing Schedule start");
			ConcurrentHashMap<String, AccountInfo> committingMap = BaseTcState.getCommittingMap();
			// A null or empty map returns early, and the finally block still calls end.
			if (committingMap == null || committingMap.size() == 0) {
				return;
			}
			// 声明一个reportMap用来装载committingMap，因为下面要报警上报，保留committingMap的不变性
			ConcurrentHashMap<String, AccountInfo> reportMap = new ConcurrentHashMap<String, AccountInfo>();
			// Report goes over this copy, so entries added to or removed from the shared map
			// during the run do not change what is reported.
			reportMap.putAll(committingMap);
			report(reportMap, GlobalTxStatus.COMMITTING);
		} catch (Exception e) {
			logger.error("ReportCommittingTask error.", e);
		} finally {
			ThreadLifeCycleManager.end();
		}
	}

}
