/*
 * Dispatches a branch action type to its handling; the xid and branch id come from TcContext, the
 * rest from the parameter.
 */
package kd.bos.kdtx.server.action.branch;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.log.MultiDBWriteHandler;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.impl.BranchRegisterAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * Runs the branch action of an action type: register (also of a cascade branch), report the
 * branch's prepare result, commit one branch (MQ mode).
 */
public class BranchActionContext {

    public void handle(ActionType actionType, BranchActionParam param) throws Exception {
        switch (actionType) {
            case BRANCH_REGISTER:
            case CASCADE_BRANCH_REGISTER:
                // Both register kinds run the same BranchRegisterAction.
                new BranchRegisterAction().handle(param);
                break;
            case BRANCH_REPORT:
                String remark = param.getBranchPrepareException();
                // The report is logged as a BRANCH_TRY row with trigger type 1 and the prepare
                // result; a remark longer than 1000 characters keeps its first 1000, so a
                // 1500-character exception text is cut to 1000.
                MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base,
                        "INSERT INTO t_cbs_dtx_logs (fid, fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, fcreate_time) "
                                + "VALUES (?, ?, ?, ?, 1, ?, ?, NOW())",
                        new Object[]{kd.bos.id.ID.genLongId(), TcContext.get().getXid(), TcContext.get().getBranchId(),
                                ActionType.BRANCH_TRY.getCode(), param.getBranchPrepareRet(),
                                remark != null && remark.length() > 1000 ? remark.substring(0, 1000) : remark}));
                break;
            case BRANCH_COMMIT:
                // Commits one branch, chosen by the transaction's xid and the parameter's seq.
                BaseTcState.commitBranch(TcContext.get().getXid(), param.getSeq());
                break;
            default:
                // Any other action type is refused with KdtxException.
                throw new KdtxException("no branch action for " + actionType);
        }
    }
}
