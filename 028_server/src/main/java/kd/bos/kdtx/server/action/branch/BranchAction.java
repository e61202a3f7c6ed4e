/*
 * Coordinator branch actions, with a shared lookup of the transaction's type.
 */
package kd.bos.kdtx.server.action.branch;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.context.TcContext;

/**
 * A branch action of the coordinator, on the transaction of TcContext.
 */
public interface BranchAction {

    void handle(BranchActionParam branchActionParam) throws Exception;

    /**
     * The stored type (DtxType code) of the transaction.
     */
    default int getTxType() {
        // A missing row yields 0, which no DtxType code uses.
        return DB.query(DBRoute.base, "SELECT ftx_type FROM t_cbs_dtx_transaction WHERE fxid = ?",
                new Object[]{TcContext.get().getXid()}, rs -> rs.next() ? rs.getInt(1) : 0);
    }
}
