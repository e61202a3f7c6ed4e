/*
 * Retries the rollback of distributed transactions stuck in status 3 or 6 and counts the attempts
 * in t_cbs_dtx_retry_stat. The constructor builds selectSql once for the StatusTemplate
 * superclass. The superclass also uses recordRetryInfo, doJob and warn. recordRetryInfo counts
 * each attempt and hands the xid to manual handling at the limit. doJob runs the rollback through
 * TransCoordinatorServiceImpl and calls warn when it fails.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxInfoExtra;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.monitor.alarm.AlarmUtils;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.kdtx.server.tasks.template.StatusTemplate;

/**
 * 定时重试回滚
 *
 */
public class RollbackTask extends StatusTemplate {

    private static final String THREAD_NAME = "RollbackTask-Thread";
    private static final String LOCK_KEY = "kdtx.rollback-task";

    public RollbackTask(){
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
        setSql();
    }

    @Override
    protected final void setSql(){
        // Picks rows idle past the rollback timeout or already retried, whose trigger-type 3
        // rollback count is missing or below the max, and that have no trigger-type 2 row. The
        // timeout and max are fixed when the object is built. Unlike the commit query, this one
        // has no ORDER BY.
        selectSql = "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, "
                + "trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, trs.froutekey as froutekey, "
                + "trs.fserializer as fserializer, trs.fcontext as fcontext, "
                + "rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count "
                + "FROM t_cbs_dtx_transaction trs "
                + "LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 3 "
                + "WHERE trs.fstatus in (3, 6) and (DATEADD(now(), -" + TransCoordinatorConfig.getTaskRollbackTimeout()
                + ") > trs.fupdate_time or rs.frollback_retry_count > 0) and "
                + "(rs.frollback_retry_count is null or rs.frollback_retry_count < " + TransCoordinatorConfig.getTaskRollbackRetryMax() + ") "
                + "and not exists (select 1 from t_cbs_dtx_retry_stat rs2 "
                + "where  rs2.fxid=trs.fxid and rs2.ftrigger_type=2)";

    }

    @Override
    protected void recordRetryInfo(TxInfo txDo){
        String insert_task_rollback_retry = "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,now(),now())";
        String update_rollback_retry_state = "UPDATE t_cbs_dtx_retry_stat SET frollback_retry_count = frollback_retry_count + 1, fupdate_time = NOW() WHERE fid = ?";
        // txDo must be a TxInfoExtra for this cast. A retryStatId of 0 is treated as no retry-stat
        // row yet.
        long retryStatId = ((TxInfoExtra)txDo).getRetryStatId();
        String xid = txDo.getFxid();
        try (TXHandle tx = TX.requiresNew()) {
            try{
                // The first retry inserts a trigger-type 3 row with commit count 0 and rollback
                // count 1. Later retries add 1 to frollback_retry_count.
                if (retryStatId == 0){
                    boolean ret = DB.execute(DBRoute.base, insert_task_rollback_retry,
                            new Object[]{ID.genLongId(), xid, 3, 0, 1});
                    if (!ret) {
                        throw new KdtxException("insertRetryLog error");
                    }
                }else{
                    boolean ret = DB.execute(DBRoute.base, update_rollback_retry_state, new Object[]{retryStatId});
                    if (!ret) {
                        throw new KdtxException("execute update db error.");
                    }
                }
                // 超过最大重试次数转人工
                if(((TxInfoExtra)txDo).getRollbackRetryCount() + 1 >= TransCoordinatorConfig.getTaskRollbackRetryMax()){
                    // 调用转人工的通用方法
                    toManual(txDo.getFxid());
                }
            } catch (Exception ex){
                // The counter change and the hand-over are rolled back, but the exception is not
                // rethrown, so the caller sees no failure.
                tx.markRollback();
            }
        }
    }

    @Override
    protected void doJob(TxInfo txDo){
        // Only TcContext gets the xid here; KdtxRequestContext is left unchanged.
        TcContext.getOrCreate().setXid(txDo.getFxid());
        // 实例化接口服务
        TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
        try {
            // Flags the coming proxyHandleTx call as a task retry before the rollback action runs.
            TcContext.getOrCreate().setTaskRetry(true);
            // 执行重试回滚
            transCoordinatorService.proxyHandleTx(ActionType.TX_ROLLBACK, null);
        } catch (Exception e) {
            // 告警
            warn(txDo);
            ExceptionLogger.error(RollbackTask.class, "handleKdtx commit error", e);
        }
    }

    @Override
    protected void warn(TxInfo txDo){
        // An alarm is sent only when this attempt reaches the rollback retry limit. The scene name
        // is read first, and the message then goes out on the async executor.
        if(((TxInfoExtra)txDo).getRollbackRetryCount() + 1 >= TransCoordinatorConfig.getTaskRollbackRetryMax()){
            Map<String, String> sceneInfo = getSceneInfo(txDo.getFxid());
            ActionAsyncServiceImpl.asyncExecute(() -> AlarmUtils.sendWarnMessage(txDo.getFxid(), sceneInfo.get("name"), "ROLLBACK"));
        }
    }
}
