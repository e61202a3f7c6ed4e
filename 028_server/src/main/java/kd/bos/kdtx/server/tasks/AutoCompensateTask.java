/*
 * Works through the xids that CompensateStrategyScheduler holds and, for each one, reads its
 * current status and sends it to proxyHandleTx as a commit or a rollback. An xid leaves the set
 * only when a later round finds it in some other status, which is normally the case after
 * compensation has succeeded. The constructor sets the thread name and lock key for LockTemplate.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.kdtx.server.tasks.template.LockTemplate;

/**
 * 无主事务补偿: commits or rolls back again the failed transactions that the retry tasks handed
 * over (CompensateStrategyScheduler), until they end.
 */
public class AutoCompensateTask extends LockTemplate {

    private static final String THREAD_NAME = "AutoCompensateTask-Thread";
    private static final String LOCK_KEY = "kdtx.autocompensate-task";
    /**
     * The scheduler's map is static, so this instance sees the xids joined through any scheduler
     * instance in the same JVM.
     */
    private final CompensateStrategyScheduler scheduler = new CompensateStrategyScheduler();

    public AutoCompensateTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
    }

    @Override
    protected void execute() {
        for (String xid : scheduler.getWaitingXids()) {
            Integer status = DB.query(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?",
                    new Object[]{xid}, rs -> rs.next() ? rs.getInt(1) : null);
            // When the transaction row is missing, the xid is skipped for this round and stays in
            // the set.
            if (status == null) {
                continue;
            }
            // COMMIT_FAILED and COMMITTING map to a commit, ROLLBACK_FAILED and ROLLBACKING map to
            // a rollback, and every other status maps to null.
            ActionType action = status == GlobalTxStatus.COMMIT_FAILED.getCode() || status == GlobalTxStatus.COMMITTING.getCode()
                    ? ActionType.TX_COMMIT
                    : status == GlobalTxStatus.ROLLBACK_FAILED.getCode() || status == GlobalTxStatus.ROLLBACKING.getCode()
                    ? ActionType.TX_ROLLBACK : null;
            if (action == null) {
                scheduler.autoCompensateComplete(xid);
                continue;
            }
            // The xid is set on both the request context and the TcContext, and retry mode is
            // marked, before the call reads them.
            KdtxRequestContext.get().setXid(xid);
            TcContext.getOrCreate().setXid(xid);
            TcContext.getOrCreate().setTaskRetry(true);
            try {
                new TransCoordinatorServiceImpl().proxyHandleTx(action, null);
            } catch (Exception e) {
                ExceptionLogger.error(AutoCompensateTask.class, "auto compensate error, xid " + xid, e);
            } finally {
                // Clearing both contexts keeps the next xid on this thread from inheriting this
                // one's context.
                TcContext.remove();
                KdtxRequestContext.get().setXid(null);
            }
        }
    }
}
