/*
 * Wraps DBLogger and fills in the xid, branch id and trigger type from the thread's context. It
 * also offers a query that checks the logs for a successful commit. insertActionLog returns the
 * log id that updateActionLog needs to close the same entry.
 */
package kd.bos.kdtx.server.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.constant.TxOperationResult;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * The coordinator's action log (DBLogger) for the transaction and branch of this thread's TcContext.
 */
public class TCCDBLogger {

    public static long insertActionLog(ActionType actionType) {
        // Uses getOrCreate, unlike updateActionLog, so the insert works before any context was
        // set. The branch id is then null.
        TcContext tc = TcContext.getOrCreate();
        int trigger = tc.isRetry() ? TriggerType.TASK.getCode() : TriggerType.NORMAL.getCode();
        return DBLogger.insertActionLog(BaseTcState.xid(), actionType, tc.getBranchId(), trigger);
    }

    public static void updateActionLog(long logId, ActionType actionType, int result, String remark) {
        TcContext tc = TcContext.get();
        // Logs without a branch id when this thread has no context.
        DBLogger.updateActionLog(BaseTcState.xid(), tc == null ? null : tc.getBranchId(), logId, actionType, result, remark);
    }

    /**
     * Whether a commit of the transaction has succeeded.
     */
    public static boolean hasTxCommited(String xid) {
        String sql = "SELECT 1 FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = ? AND fresult = ?";
        // Any matching row counts, so a single success among several failed attempts returns true.
        return DB.query(DBRoute.base, sql, new Object[]{xid, ActionType.TX_COMMIT.getCode(), TxOperationResult.SUCCESS.getCode()}, rs -> rs.next());
    }
}
