/*
 * Commits a global transaction. handle moves the state to COMMITTING. It then runs commit inline,
 * or hands it to another thread with a copied context when the commit is async and the nest size
 * is 1. In MQ model it stops after the status change. commit does its steps in a fixed order:
 * state commit, business-data deletion, callback, marking compensation complete, and finally
 * recording COMMITTED with PUBLISHED. A failure on either path sets COMMIT_FAILED, and handle
 * wraps it in TxCommitFailException.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class CommitTxAction implements TxAction {
    private static final Log LOG = LogFactory.getLog(CommitTxAction.class);
    /**
     * One scheduler is shared by every instance. Here it is used only to mark compensation
     * complete for an xid.
     */
    private static final CompensateStrategyScheduler compensateStrategyScheduler = new CompensateStrategyScheduler();

    @Override
    public void handle(Object... paras) throws Exception {
        TcState state = null;
        try {
            state = this.getStateObject();
            // a preparing tx is always committed; failed or committing ones only on retry
            if ((state instanceof PreparingState) ||
                    ((state instanceof CommitFailedState || state instanceof CommittingState) && TcContext.get().isRetry())) {
                // updateTx reports whether the status change succeeded. A CommittingState goes on
                // even when it returns false, so a retried commit that is already COMMITTING still
                // runs. A CommitFailedState whose update fails commits nothing.
                boolean isSuccess = state.updateTx(GlobalTxStatus.COMMITTING, null);
                if (isSuccess || (state instanceof CommittingState)) {
                    if (!TcContext.get().isRunMqModel()) {
                        // Only a nest size of 1 is committed asynchronously. Nested transactions
                        // commit inline even when async commit is set.
                        if (TcContext.get().isAsyncCommit() && getNestTxSize() == 1) {
                            final String curDealXid = KdtxRequestContext.get().getXid();
                            try {
                                ActionAsyncServiceImpl.asyncExecuteAfterlCopyContext(() -> {
                                    commit();
                                });
                            } finally {
                                // The xid is popped in the calling thread once the task has been
                                // handed off. commit pops the xid it captured again in its own
                                // finally block.
                                KdtxRequestContext.popDealedTx(curDealXid);
                            }
                        } else {
                            commit();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // state is null only when getStateObject itself threw, so there is nothing to mark.
            if (state != null) {
                state.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
            }

            LOG.error("KdtxMonitorLog tx commit err -- xid: " + getXid(), e);
            throw new TxCommitFailException(e);
        }
    }

    private void commit() throws Exception {
        TcState state = null;
        // The xid is captured first, so the finally block pops the same xid that was current when
        // commit started.
        final String curDealXid = KdtxRequestContext.get().getXid();
        try {
            state = this.getStateObject();
            //1. commit Transaction
            state.commit(null);

            //2. delete business/times tables data
            state.deleteBusinessInfo();

            //3 callback
            TxCommonService.callback(TcContext.get().getXid(), true, false);

            //4 compensateStrategyScheduler
            compensateStrategyScheduler.autoCompensateComplete(TcContext.get().getXid());

            //5 sync update transaction
            state.updateTx(GlobalTxStatus.COMMITTED, LocalTxLogStatus.PUBLISHED);

            LOG.info("KdtxMonitorLog | " + getXid() + " | tx commit");
        } catch (Exception e) {
            if (state != null) {
                state.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
            }

            LOG.error("KdtxMonitorLog tx commit err -- xid: " + getXid(), e);
            // The exception is rethrown. On the inline path, handle's catch then sets
            // COMMIT_FAILED again and wraps the error.
            throw e;
        } finally {
            KdtxRequestContext.popDealedTx(curDealXid);
        }
    }

    /**
     * Uses the TcContext xid when a context exists and its xid is not empty. Otherwise it falls
     * back to the request context's xid.
     */
    private String getXid() {
        TcContext tcContext = TcContext.get();
        String xid;
        if (tcContext != null && StringUtils.isNotEmpty(TcContext.get().getXid())) {
            xid = TcContext.get().getXid();
        } else {
            xid = KdtxRequestContext.get().getXid();
        }
        return xid;
    }

}
