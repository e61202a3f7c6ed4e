/*
 * Creates the record of a transaction not yet stored: saveTx inserts it through BaseTcState's
 * insertTx. Among the states shown, only this one overrides saveTx.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * A transaction in status NOT_FOUND.
 */
public class NotFoundState extends BaseTcState {

    @Override
    public GlobalTxStatus getStatus() {
        return GlobalTxStatus.NOT_FOUND;
    }

    /**
     * Begins the transaction of TcContext.
     */
    @Override
    public void saveTx() throws Exception {
        insertTx();
    }
}
