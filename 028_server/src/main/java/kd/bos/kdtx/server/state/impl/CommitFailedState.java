/*
 * Handles commit for a transaction whose commit failed by committing its branches again through
 * BaseTcState; the other moves stay as the base class defines them.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * A transaction in status COMMIT_FAILED.
 */
public class CommitFailedState extends BaseTcState {

    @Override
    public GlobalTxStatus getStatus() {
        return GlobalTxStatus.COMMIT_FAILED;
    }

    @Override
    public void commit(Object param) throws Exception {
        commitBranches();
    }
}
