/*
 * Coordinator transaction actions, with shared lookups of the transaction's state and the
 * request's nesting depth.
 */
package kd.bos.kdtx.server.action.tx;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.factory.StateFactory;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.kdtx.server.state.TcState;

/**
 * A transaction action of the coordinator, on the transaction of TcContext.
 */
public interface TxAction {

    void handle(Object... paras) throws Exception;

    /**
     * The state of the transaction's stored status; NotFoundState without a row, null once it ended.
     */
    default TcState getStateObject() {
        // A missing row reads as status 0 and type 0.
        int[] row = DB.query(DBRoute.base, "SELECT fstatus, ftx_type FROM t_cbs_dtx_transaction WHERE fxid = ?",
                new Object[]{TcContext.get().getXid()}, rs -> rs.next() ? new int[]{rs.getInt(1), rs.getInt(2)} : new int[]{0, 0});
        BaseTcState state = StateFactory.getInstance(row[0]);
        // StateFactory may give null; only a real state gets the stored type.
        if (state != null) {
            state.setTxType(row[1]);
        }
        return state;
    }

    /**
     * How many transactions this request has open, nested ones included.
     */
    default int getNestTxSize() {
        // Counted from the request's xid stack, not from the database.
        return KdtxRequestContext.get().getXidStackSize();
    }
}
