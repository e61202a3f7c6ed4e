/*
 * Dispatches a transaction action type to its action; SET_BUSINESS_INFO is done here directly.
 */
package kd.bos.kdtx.server.action.tx;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.action.tx.impl.BeginTxAction;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.action.tx.impl.RollbackTxAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * Runs the transaction action of an action type.
 */
public class TxActionContext {

    public void handle(ActionType actionType) throws Exception {
        switch (actionType) {
            case TX_BEGIN:
                new BeginTxAction().handle();
                break;
            case TX_COMMIT:
                new CommitTxAction().handle();
                break;
            case TX_ROLLBACK:
                new RollbackTxAction().handle();
                break;
            case SET_BUSINESS_INFO:
                TcContext tc = TcContext.get();
                // Saves the business type and ids that TcContext carries for the current xid.
                BaseTcState.saveBusinessIds(tc.getXid(), tc.getContextBusinessType(), tc.getContextBusinessIds());
                break;
            default:
                // Any other action type is refused with KdtxException.
                throw new KdtxException("no transaction action for " + actionType);
        }
    }
}
