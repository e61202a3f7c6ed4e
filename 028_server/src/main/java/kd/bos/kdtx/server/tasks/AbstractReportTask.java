/*
 * Finds long-running distributed transactions in a map keyed by xid and refreshes each one's
 * fupdate_time in t_cbs_dtx_transaction, but only while the row still has the status the caller
 * passes. Subclasses take a snapshot of their map in run() and hand it to report together with a
 * status. getDate builds the age cutoffs from the current clock.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.state.AccountInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;

public abstract class AbstractReportTask implements Runnable {
	private static final Log logger = LogFactory.getLog(AbstractReportTask.class);

	/**
	 * Replaced with a fresh context for every reported entry, so it only ever holds the account
	 * and tenant of the last transaction handled.
	 */
	private RequestContext context = null;

	protected void report(ConcurrentHashMap<String, AccountInfo> reportMap, GlobalTxStatus status) {

		for (Map.Entry<String, AccountInfo> entry : reportMap.entrySet()) {
			AccountInfo account = entry.getValue();
			Date created = account.getCreated();
			int lessDuration = TransCoordinatorConfig.getNotReportLessDuration();
			int moreDuration = TransCoordinatorConfig.getNotReportMoreDuration();
			// An entry is reported only when created is at or before both now minus lessDuration
			// minutes and now plus moreDuration hours. For example, with lessDuration 5, a
			// transaction created 3 minutes ago is after the first cutoff and is skipped until a
			// later run.
			if (!(created.after(getDate(Calendar.MINUTE, -lessDuration))
					|| created.after(getDate(Calendar.HOUR, moreDuration)))) {
				String xid = entry.getKey();
				logger.warn("Report long dtx start. xid: " + xid);
				// 这个方法中有发起DB相关操作，将上下文改为KDTX贡的上下文
				context = RequestContext.create();
				context.setAccountId(account.getAccountId());
				context.setTenantId(account.getTenantId());
				context.setTraceId(TraceIdUtil.getCurrentTraceIdString());
				Object[] params = new Object[] { xid, status.getCode() };
				String updateSql = "UPDATE t_cbs_dtx_transaction SET fupdate_time = GETDATE() WHERE fxid = ? AND fstatus = ?";
				// The update runs in its own new transaction. A failure is logged and rolled back,
				// and the loop still goes on to the next xid.
				try (TXHandle tx = TX.requiresNew()) {
					try {
						DB.update(DBRoute.base, updateSql, params);
					} catch (Exception ex) {
						logger.error("report update_time error.", ex);
						tx.markRollback();
					}
				}
				logger.warn("long dtx is Reported");
			}
		}
		logger.info("Report Committing Schedule end");
	}

	/**
	 * Returns the current time shifted by amount units of the given Calendar field; a negative
	 * amount moves it into the past.
	 */
	private Date getDate(int calendarField, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(calendarField, amount);
		return calendar.getTime();
	}
}
