/*
 * Maps a stored status code to a new state object, which decides which moves are allowed for that
 * status. Each call builds a fresh instance, so callers share nothing.
 */
package kd.bos.kdtx.server.factory;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.NotFoundState;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.state.impl.RollbackFailedState;
import kd.bos.kdtx.server.state.impl.RollbackingState;

/**
 * The state of a transaction status code (GlobalTxStatus); ended transactions (committed, rolled
 * back) and unknown codes have none.
 */
public class StateFactory {

    public static BaseTcState getInstance(int statusCode) {
        switch (GlobalTxStatus.get(statusCode)) {
            case NOT_FOUND:
                return new NotFoundState();
            case PREPARING:
                return new PreparingState();
            case COMMITTING:
                return new CommittingState();
            case COMMIT_FAILED:
                return new CommitFailedState();
            case ROLLBACKING:
                return new RollbackingState();
            case ROLLBACK_FAILED:
                return new RollbackFailedState();
            // Callers must handle null for committed, rolled-back and other codes.
            default:
                return null;
        }
    }
}
