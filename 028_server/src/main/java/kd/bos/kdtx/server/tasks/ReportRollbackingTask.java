/*
 * Refreshes long-running rollbacking transactions: run copies BaseTcState's rollbacking map and
 * passes it to report with status ROLLBACKING, logging any exception.
 */
package kd.bos.kdtx.server.tasks;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.AccountInfo;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Report long rollbacking transactions
 *
 */
public class ReportRollbackingTask extends AbstractReportTask {
	private static final Log logger = LogFactory.getLog(ReportRollbackingTask.class);

	@Override
	public void run() {
		try {
			// 获取rollbackingMap
			logger.info("Report Rollbacking Schedule start");
			ConcurrentHashMap<String, AccountInfo> rollbackingMap = BaseTcState.getRollbackingMap();
			// A null or empty map ends the run without touching the database.
			if (rollbackingMap == null || rollbackingMap.size() == 0) {
				return;
			}
			// 声明一个reportMap用来装载rollbackingMap，因为下面要报警上报，保留rollbackingMap的不变性
			ConcurrentHashMap<String, AccountInfo> reportMap = new ConcurrentHashMap<String, AccountInfo>();
			// A snapshot copy, so later changes to the shared map do not affect this pass.
			reportMap.putAll(rollbackingMap);

			report(reportMap, GlobalTxStatus.ROLLBACKING);
		} catch (Exception e) {
			logger.error("ReportRollbackingTask error.", e);
		}
	}

}
