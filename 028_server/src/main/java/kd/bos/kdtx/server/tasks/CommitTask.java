/*
 * Retries the commit of distributed transactions stuck in status 2 or 7 and keeps a per-xid retry
 * counter in t_cbs_dtx_retry_stat. The constructor builds selectSql once for the StatusTemplate
 * superclass. The superclass also uses recordRetryInfo, doJob and warn. recordRetryInfo counts
 * each attempt and hands the xid to manual handling at the limit. doJob runs the commit through
 * TransCoordinatorServiceImpl and calls warn when the commit fails.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Map;

import kd.bos.context.KdtxRequestContext;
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
 * 定时重试提交
 */
public class CommitTask extends StatusTemplate {

    private static final String THREAD_NAME = "CommitTask-Thread";
    private static final String LOCK_KEY = "kdtx.commit-task";

    public CommitTask(){
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
        setSql();
    }

    @Override
    protected final void setSql(){
        // The timeout and the retry maximum are written into the string when the object is built,
        // so later config changes are not seen by this instance. A row is picked when it has been
        // idle past the timeout or has retried before, when its trigger-type 3 counter is missing
        // or below the max, and when no trigger-type 2 row exists for it. The oldest rows come
        // first.
        selectSql = "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, "
                + "trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, trs.froutekey as froutekey, "
                + "trs.fserializer as fserializer, trs.fcontext as fcontext, "
                + "rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count "
                + "FROM t_cbs_dtx_transaction trs "
                + "LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 3 "
                + "WHERE trs.fstatus in (2, 7) and (DATEADD(now(), -" + TransCoordinatorConfig.getTaskCommitTimeout()
                + ") > trs.fupdate_time or rs.fcommit_retry_count > 0) and " + "(rs.fcommit_retry_count is null or rs.fcommit_retry_count < "
                + TransCoordinatorConfig.getTaskCommitRetryMax() + ") and"
                + " not exists (select 1 from t_cbs_dtx_retry_stat rs2 where  rs2.fxid=trs.fxid and rs2.ftrigger_type=2) "
                + "ORDER BY trs.fcreate_time";
    }

    @Override
    protected void recordRetryInfo(TxInfo txDo){
        String insert_task_commit_retry = "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,now(),now())";
        String update_commit_retry_state = "UPDATE t_cbs_dtx_retry_stat SET fcommit_retry_count = fcommit_retry_count + 1, fupdate_time = NOW() WHERE fid = ?";
        // txDo must really be a TxInfoExtra, or the cast throws. A retryStatId of 0 is taken to
        // mean that the transaction has no retry-stat row yet.
        long retryStatId = ((TxInfoExtra)txDo).getRetryStatId();
        String xid = txDo.getFxid();
        try (TXHandle tx = TX.requiresNew()) {
            try{
                // A first retry inserts a trigger-type 3 row with commit count 1 and rollback
                // count 0. Later retries add 1 to the existing row.
                if (retryStatId == 0){
                    boolean ret = DB.execute(DBRoute.base, insert_task_commit_retry,
                            new Object[]{ID.genLongId(), xid, 3, 1, 0});
                    if (!ret) {
                        throw new KdtxException("insertRetryLog error");
                    }
                }else{
                    boolean ret = DB.execute(DBRoute.base, update_commit_retry_state, new Object[]{retryStatId});
                    if (!ret) {
                        throw new KdtxException("execute update db error.");
                    }
                }
                // 超过最大重试次数转人工
                if(((TxInfoExtra)txDo).getCommitRetryCount() + 1 >= TransCoordinatorConfig.getTaskCommitRetryMax()){
                    // 调用转人工的通用方法
                    toManual(txDo.getFxid());
                }
            }catch (Exception ex){
                // Rolling back undoes the counter change and the manual hand-over together, and
                // the exception is rethrown to the caller.
                tx.markRollback();
                throw ex;
            }

        }
    }

    @Override
    protected void doJob(TxInfo txDo){
        // 将TxInfoDo加入堆栈，为了在分布式事务的后继操作获取
        KdtxRequestContext.get().setXid(txDo.getFxid());
        KdtxRequestContext.get().pushXidStack(txDo.getFxid());
        // 设置当前tcContext ,为了在分布式事务的AOP增强中,用于获取该xid.
        TcContext.getOrCreate().setXid(txDo.getFxid());
        // 实例化接口服务
        TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
        try{
            // Marks the coming proxyHandleTx call as a task retry before the commit action runs.
            TcContext.getOrCreate().setTaskRetry(true);
            // 执行重试提交
            transCoordinatorService.proxyHandleTx(ActionType.TX_COMMIT, null);
        }catch (Exception e) {
            // 告警
            warn(txDo);
            ExceptionLogger.error(CommitTask.class, "handleKdtx commit error.", e);
        } finally {
            // 清除当前接口服务已经设置的xid和branchId.
            KdtxRequestContext.get().setXid(null);
            KdtxRequestContext.get().setBranchId(null);
        }
    }

    @Override
    protected void warn(TxInfo txDo){
        // Raises an alarm only on the attempt that reaches the retry limit, using the same count+1
        // rule as recordRetryInfo. The scene name is looked up before the message is sent on the
        // async executor.
        if(((TxInfoExtra)txDo).getCommitRetryCount() + 1 >= TransCoordinatorConfig.getTaskCommitRetryMax()){
            Map<String, String> sceneInfo = getSceneInfo(txDo.getFxid());
            ActionAsyncServiceImpl.asyncExecute(() -> AlarmUtils.sendWarnMessage(txDo.getFxid(), sceneInfo.get("name"), "COMMIT"));
        }
    }
}
