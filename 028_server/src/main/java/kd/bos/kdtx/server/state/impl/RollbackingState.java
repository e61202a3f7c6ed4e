/*
 * Handles rollback for a transaction already rolling back by rolling its branches back through
 * BaseTcState; the other moves stay as the base class defines them.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * A transaction in status ROLLBACKING.
 */
public class RollbackingState extends BaseTcState {

    @Override
    public GlobalTxStatus getStatus() {
        return GlobalTxStatus.ROLLBACKING;
    }

    @Override
    public void rollback() throws Exception {
        rollbackBranches();
    }
}
