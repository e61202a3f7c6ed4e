/*
 * Handles rollback for a transaction whose rollback failed by rolling its branches back again
 * through BaseTcState; the other moves stay as the base class defines them.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * A transaction in status ROLLBACK_FAILED.
 */
public class RollbackFailedState extends BaseTcState {

    @Override
    public GlobalTxStatus getStatus() {
        return GlobalTxStatus.ROLLBACK_FAILED;
    }

    @Override
    public void rollback() throws Exception {
        rollbackBranches();
    }
}
