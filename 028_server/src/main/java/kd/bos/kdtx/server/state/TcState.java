/*
 * Contract for one global-transaction status: each class in the impl package extends BaseTcState,
 * names its GlobalTxStatus and overrides only the moves that status accepts, leaving the rest to
 * the base class. Every move passes checked exceptions to its caller.
 */
package kd.bos.kdtx.server.state;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;

/**
 * A global transaction in one status, with the moves that status allows.
 */
public interface TcState {

    void saveTx() throws Exception;

    /**
     * Moves the transaction from this state's status to the given one (and the local-tx log
     * status, when given); false when it no longer had this status.
     */
    boolean updateTx(GlobalTxStatus status, LocalTxLogStatus localStatus) throws Exception;

    void registerBranch() throws Exception;

    void commit(Object param) throws Exception;

    void rollback() throws Exception;

    void deleteBusinessInfo() throws Exception;
}
