/*
 * Rolls back a global transaction. handle accepts PREPARING, ROLLBACK_FAILED or ROLLBACKING
 * states. It refuses non-TCC transactions whose local log already has rows, moves the status to
 * ROLLBACKING, and runs rollback inline or on another thread with a copied context. rollback runs
 * the state rollback, records ROLLBACKED, deletes business data, calls back and marks compensation
 * complete. A failure sets ROLLBACK_FAILED: in rollback it is only logged, while in handle it is
 * wrapped in TxRollbackFailException.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.exception.NoDbRouteException;
import kd.bos.kdtx.common.exception.TxRollbackFailException;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.state.impl.RollbackFailedState;
import kd.bos.kdtx.server.state.impl.RollbackingState;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class RollbackTxAction implements TxAction {

	private static final Log LOG = LogFactory.getLog(RollbackTxAction.class);
	private static final CompensateStrategyScheduler compensateStrategyScheduler = new CompensateStrategyScheduler();

	@Override
	public void handle(Object... paras) throws Exception {
		TcState state = null;
		try {
			state = this.getStateObject();
			// Unlike commit, failed or in-progress rollbacks are taken again without needing the
			// retry flag.
			if ((state instanceof PreparingState) || (state instanceof RollbackFailedState) || (state instanceof RollbackingState)) {
				// For any type other than TCC, existing local log rows make handle return quietly:
				// no status change and no exception.
				if (DtxType.TCC.getCode() != ((UpdateTxAdapter)state).getTxType() && isExistDtxLocalLog()) {
					LOG.warn("最终一致模式本地事务表已存在数据，不能回滚");
					return;
				}
				boolean isSuccess = state.updateTx(GlobalTxStatus.ROLLBACKING, null);
				// As in commit, a RollbackingState continues even when the status update returns
				// false.
				if (isSuccess || (state instanceof RollbackingState)) {
					// 异步执行
					if (TcContext.get().isAsyncRollback()) {
						final String curDealXid = KdtxRequestContext.get().getXid();
						try {
							ActionAsyncServiceImpl.asyncExecuteAfterlCopyContext(() -> {
								rollback();
							});
						} finally {
							// The xid is popped once the task has been handed off. rollback pops
							// the xid it captured again when it finishes.
							KdtxRequestContext.popDealedTx(curDealXid);
						}
					} else {
						rollback();
					}
				}
			}

		} catch (Exception e) {
			if (state != null) {
				state.updateTx(GlobalTxStatus.ROLLBACK_FAILED, null);
			}
			LOG.error("tx rollback err -- xid: " + TcContext.get().getXid(), e);
			throw new TxRollbackFailException(e);
		}
	}

	private void rollback() throws Exception{
        TcState state = null;
        final String curDealXid = KdtxRequestContext.get().getXid();
        try {
            // The state is fetched again. The steps run only if it is now a RollbackingState;
            // otherwise only the xid is popped.
            state = this.getStateObject();
            if (state instanceof RollbackingState) {
                //1. new sql rollback
                state.rollback();
                //2. sync update transaction
                state.updateTx(GlobalTxStatus.ROLLBACKED, LocalTxLogStatus.ROLLBACKED);
                //3. delete business/times tables data
                state.deleteBusinessInfo();
                //4. callback
                TxCommonService.callback(KdtxRequestContext.get().getXid(), false, true);
                //5 compensateStrategyScheduler
                compensateStrategyScheduler.autoCompensateComplete(TcContext.get().getXid());

                LOG.info("TccMonitorLog | " + TcContext.get().getXid() + " | tx rollback");
            }
        } catch (Exception e) {
            if (state != null) {
                state.updateTx(GlobalTxStatus.ROLLBACK_FAILED, null);
            }
            // The exception is not rethrown, so a ROLLBACK_FAILED status and this log entry are
            // the only traces of a failure.
            LOG.error("tx rollback err -- xid: " + TcContext.get().getXid(), e);
        } finally {
            KdtxRequestContext.popDealedTx(curDealXid);
        }
    }

	/**
	 * 判断最终一致性模式本地事务数据是否已存在
	 * @return boolean
	 * @throws NoDbRouteException
	 */
	private boolean isExistDtxLocalLog() throws NoDbRouteException {
		String sql = "SELECT froutekey FROM t_cbs_dtx_transaction  WHERE fxid = ?";
		// Reads the route key stored for this xid from the base route. The first row is used, and
		// no row yields null.
		String dbRouteStr = DB.query(DBRoute.base, sql, new Object[]{TcContext.get().getXid()}, resultSet -> {
			if (resultSet.next()) {
				return resultSet.getString(1);
			}
			return null;
		});

		// If there is no row or the route key is empty, the transaction is treated as having no
		// local log, and rollback may go ahead.
		if (StringUtils.isEmpty(dbRouteStr)) {
			LOG.warn("dbRouteStr is empty.");
			return false;
		}

		DBRoute route = DBRoute.of(dbRouteStr);
		// Counts the local log rows for the xid on that route. Any count above zero blocks the
		// rollback.
		return LocalTxDbHelper.localTxLogCount(route, TcContext.get().getXid()) > 0;
	}

}
