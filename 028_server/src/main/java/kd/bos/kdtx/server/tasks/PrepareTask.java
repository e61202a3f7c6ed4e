/*
 * Selects transactions with fstatus 1 that have gone unchanged past the configured prepare timeout
 * and rolls each one back through proxyHandleTx. StatusTemplate runs the select and hands every
 * row to doJob.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.kdtx.server.tasks.template.StatusTemplate;

/**
 * 定时回滚超时未提交(preparing)的事务
 */
public class PrepareTask extends StatusTemplate {

    private static final String THREAD_NAME = "PrepareTask-Thread";
    private static final String LOCK_KEY = "kdtx.prepare-task";

    public PrepareTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
        // selectSql is built only here, so the prepare timeout is read once, when the task is
        // constructed.
        setSql();
    }

    @Override
    protected final void setSql() {
        // Transactions that have a retry-stat row with ftrigger_type 2 are excluded from the
        // selection.
        selectSql = SQL_PREFIX + "trs.fstatus = 1 and DATEADD(now(), -" + TransCoordinatorConfig.getTaskPrepareTimeout()
                + ") > trs.fupdate_time and not exists (select 1 from t_cbs_dtx_retry_stat rs2 where rs2.fxid=trs.fxid and rs2.ftrigger_type=2)";
    }

    @Override
    protected void recordRetryInfo(TxInfo txInfo) {
    }

    @Override
    protected void doJob(TxInfo txDo) {
        // Each row gets a fresh TcContext carrying its xid, with retry mode set, before the
        // rollback is called.
        TcContext.getOrCreate().setXid(txDo.getFxid());
        try {
            TcContext.getOrCreate().setTaskRetry(true);
            new TransCoordinatorServiceImpl().proxyHandleTx(ActionType.TX_ROLLBACK, null);
        } catch (Exception e) {
            // An error is logged rather than thrown, so the other selected rows still run.
            ExceptionLogger.error(PrepareTask.class, "handleKdtx prepare timeout rollback error", e);
        } finally {
            // Removing the context stops the next row on this thread from seeing this xid.
            TcContext.remove();
        }
    }

    @Override
    protected void warn(TxInfo txDO) {
    }
}
