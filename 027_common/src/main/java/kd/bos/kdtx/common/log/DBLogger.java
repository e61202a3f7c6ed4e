/*
 * Records distributed-transaction actions as rows in t_cbs_dtx_logs on DBRoute.base. traceAction
 * inserts a row with result 0 and an empty remark before running its callback. In finally it
 * updates that same row by its generated id with SUCCESS or FAIL and the exception stack, so the
 * row is written before the callback runs even if it then throws. Inserts and updates go through
 * MultiDBWriteHandler, which wraps each statement in TX.requiresNew(). The insert that takes a
 * numeric branch id opens that handle itself and also stores the request trace id.
 */
package kd.bos.kdtx.common.log;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.constant.TxOperationResult;
import kd.bos.kdtx.common.exception.invoke.BranchBizException;
import kd.bos.util.StringUtils;

public class DBLogger {

    /**
     * Updates the row whose fid is logId. Which extra column is written depends on actionType:
     * TX_BEGIN also sets fxid, BRANCH_REGISTER also sets fbranch_id, and any other type writes
     * only remark, result and update time.
     */
    public static void updateActionLog(String xid, String branchId,
                                       long logId, ActionType actionType, int result, String remark) {

        // Long remarks keep only their first 1000 characters, so a 1500-character stack trace
        // keeps characters 0 to 999; null or empty remarks pass through unchanged.
        if (!StringUtils.isEmpty(remark) && remark.length() > 1000) {
            remark = remark.substring(0, 1000);
        }
        // A logId of 0 means no row was inserted, so nothing is written; traceAction relies on
        // this when its insert fails.
        if (logId != 0) {
            String sql;
            Object[] params;
            if (ActionType.TX_BEGIN == actionType) {
                sql = "UPDATE t_cbs_dtx_logs SET "
                        + " fxid = ?, "
                        + " fremark = ?, "
                        + " fresult = ?, "
                        + " fupdate_time = NOW() WHERE "
                        + " fid = ?";
                params = new Object[]{
                        xid,
                        remark,
                        result,
                        logId
                };
            } else if (ActionType.BRANCH_REGISTER == actionType) {
                sql = "UPDATE t_cbs_dtx_logs SET "
                        + " fbranch_id = ?, "
                        + " fremark = ?, "
                        + " fresult = ?, "
                        + " fupdate_time = NOW() WHERE "
                        + " fid = ?";

                params = new Object[]{
                        branchId,
                        remark,
                        result,
                        logId
                };
            } else {
                sql = "UPDATE t_cbs_dtx_logs SET "
                        + " fremark = ?, "
                        + " fresult = ?, "
                        + " fupdate_time = NOW() WHERE "
                        + " fid = ?";

                params = new Object[]{

                        remark,
                        result,
                        logId
                };
            }

            MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));
        }
    }

    /**
     * Inserts with result 0 and an empty remark; traceAction uses this form and fills in result
     * and remark later through updateActionLog.
     */
    public static long insertActionLog(String xid, ActionType actionType, String branchId, int triggerType) {
        return insertActionLog(xid, actionType, branchId, 0, "", triggerType);
    }

    /**
     * Inserts a row under a fresh id from ID.genLongId() and returns that id, which callers pass
     * back to updateActionLog as logId; the remark is stored as given, without the 1000-character
     * cut.
     */
    public static long insertActionLog(String xid, ActionType actionType,
                                       String branchId, int result, String remark, int triggerType) {

        String sql = "INSERT INTO t_cbs_dtx_logs ("
                + "fid, "
                + "fxid, "
                + "fbranch_id, "
                + "faction_type, "
                + "ftrigger_type, "
                + "fresult, "
                + "fremark, "
                + "fcreate_time"
                + ")"
                + "VALUES ("
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "NOW())";

        long id = ID.genLongId();

        Object[] params = {
                id,
                xid,
                branchId,
                actionType.getCode(),
                triggerType,
                result,
                remark,
        };

        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));
        return id;
    }


    /**
     * Stores the numeric branch id as its decimal string, trims the remark like updateActionLog,
     * and puts the current request's trace id into ftraceid. The generated id is not returned, so
     * this row cannot be targeted by updateActionLog.
     */
    public static void insertActionLog(String xid, long branchId, ActionType actionType, int result, String remark, int triggerType) {
        if (!StringUtils.isEmpty(remark) && remark.length() > 1000) {
            remark = remark.substring(0, 1000);
        }
        String sql = "INSERT INTO t_cbs_dtx_logs ("
                + "fid, "
                + "fxid, "
                + "fbranch_id, "
                + "faction_type, "
                + "ftrigger_type, "
                + "fresult, "
                + "fremark, "
                + "ftraceid, "
                + "fcreate_time"
                + ")"
                + "VALUES ("
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "NOW())";

        long id = ID.genLongId();

        Object[] params = {
                id,
                xid,
                branchId + "",
                actionType.getCode(),
                triggerType,
                result,
                remark,
                RequestContext.get().getTraceId()
        };


        // Uses a TX.requiresNew() handle directly, closed by try-with-resources, instead of going
        // through MultiDBWriteHandler.
        try (TXHandle txHandle = TX.requiresNew()) {
            DB.execute(DBRoute.base, sql, params);
        }
    }

    /**
     * Wraps a callback with log bookkeeping. If the insert itself throws, fid stays 0, result
     * becomes FAIL, and the exception propagates; the finally block's update then does nothing
     * because of the zero check in updateActionLog.
     */
    public static void traceAction(TraceAction traceAction, String xid, String branchId, ActionType actionType) throws Exception {
        long fid = 0;
        int result = TxOperationResult.SUCCESS.getCode();
        String remark = "";
        try {

            fid = DBLogger.insertActionLog(xid,
                    actionType,
                    branchId,
                    TriggerType.NORMAL.getCode());

            // Runs only after the log row exists, so a failure here always has a row to mark as
            // failed.
            traceAction.doAction();
        } catch (Exception e) {
            result = TxOperationResult.FAIL.getCode();
            remark = BranchBizException.extractBizExceptionStack(e);
            // Rethrown unchanged once result and remark are recorded; finally still writes them to
            // the row.
            throw e;
        } finally {
            DBLogger.updateActionLog(xid, branchId, fid, actionType, result, remark);
        }

    }

    /**
     * Callback run by traceAction; any exception it throws marks the log row FAIL and is passed on
     * to the caller.
     */
    public interface TraceAction {
        public void doAction() throws Exception;
    }
}
