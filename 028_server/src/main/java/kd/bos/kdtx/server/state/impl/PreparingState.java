/*
 * Lets a preparing transaction take new branches: registerBranch inserts the branch through
 * BaseTcState. Among the states shown, only this one overrides registerBranch.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * A transaction in status PREPARING.
 */
public class PreparingState extends BaseTcState {

    @Override
    public GlobalTxStatus getStatus() {
        return GlobalTxStatus.PREPARING;
    }

    @Override
    public void registerBranch() throws Exception {
        insertBranch();
    }
}
