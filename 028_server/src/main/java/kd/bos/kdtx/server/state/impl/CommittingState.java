/*
 * Handles commit for a transaction already committing by committing its branches through
 * BaseTcState; the other moves stay as the base class defines them.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * A transaction in status COMMITTING.
 */
public class CommittingState extends BaseTcState {

    @Override
    public GlobalTxStatus getStatus() {
        return GlobalTxStatus.COMMITTING;
    }

    @Override
    public void commit(Object param) throws Exception {
        commitBranches();
    }
}
