/*
 * Deletes old idempotent records from every database route listed for the current tenant, running
 * as a LockTemplate job under its own lock key.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.server.tasks.template.LockTemplate;
import kd.bos.util.StringUtils;

/**
 * 定时清理幂等记录
 *
 */
public class IdempotentRecordCleaner extends LockTemplate {
	/**
	 * 需要清理的主库
	 */
	private static final String MC_IDEM_DBROUTE_LIST_KEY = "idem.dbroute.list";
	private static final String THREAD_NAME = "IdempotentRecordCleaner-Thread";
	private static final String LOCK_KEY = "kdtx.clean.idempotent-task";

	public IdempotentRecordCleaner() {
		super.setThreadName(THREAD_NAME);
		super.setLockKey(LOCK_KEY);
	}

	@Override
	protected void execute() {
		ExceptionLogger.info(IdempotentRecordCleaner.class, "IdempotentRecordCleaner Task start...");
		String tenantId = RequestContext.get().getTenantId();
		// For tenant "t1" the system property read is "t1_idem.dbroute.list". When that property
		// is missing or empty, nothing is cleaned.
		String key = new StringBuilder().append(tenantId).append("_").append(MC_IDEM_DBROUTE_LIST_KEY).toString();
		String property = System.getProperty(key);
		if (StringUtils.isEmpty(property)) {
			return;
		}
		// Each comma-separated name becomes a DBRoute. When one route fails, the error is logged
		// and the remaining routes are still cleaned.
		String[] dbRoutes = property.split(",");
		for (String dbRoute : dbRoutes) {
			try {
				IdempotentStorageHelper.cleanHistory(DBRoute.of(dbRoute));
			} catch (Exception e) {
				ExceptionLogger.error(IdempotentRecordCleaner.class, "delete idempotent record error.", e);
			}
		}
	}
}
