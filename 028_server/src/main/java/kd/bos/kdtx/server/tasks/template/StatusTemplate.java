/*
 * Processes distributed-transaction records for one account, as the per-account step of
 * LockTemplate.execute(). It runs the query in selectSql, maps each row into a TxInfoExtra, and
 * only after the result set is closed handles the rows one by one: it records retry info, binds
 * the xid to KdtxRequestContext, fills in the user from the stored context, and calls doJob. A
 * failure on one record is logged and does not stop the others, and the xid is always cleared
 * afterwards. Helpers let subclasses look up scene details for an xid or move a transaction to
 * manual handling.
 */
package kd.bos.kdtx.server.tasks.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.entity.TempContextInfo;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxInfoExtra;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.util.StringUtils;

public abstract class StatusTemplate extends LockTemplate{

    protected String selectSql = "";

    protected String lockKey = "";

    private String lockId = "";

    public static final String PROJECT_NAME = "bos-kdtx-server";

    private static final CompensateStrategyScheduler compensateStrategyScheduler = new CompensateStrategyScheduler();

    /**
     * Joins each transaction with its retry-stat row of trigger type 3; ISNULL turns a missing row
     * into counts of 0. The text ends with "WHERE ", so a condition must be appended to it.
     */
    protected static final String SQL_PREFIX = "SELECT trs.fid as trs_fid, " +
            "trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, " +
            "trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, " +
            "trs.fupdate_time as fupdate_time, trs.froutekey as froutekey, trs.fserializer as fserializer, " +
            "trs.fcontext as fcontext, " +
            "rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count " +
            "FROM t_cbs_dtx_transaction trs " +
            "LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 3 " +
            "WHERE ";

    private static final String SQL_SCENE_INFO = "select ts.fphone,ts.fname,tc.froutekey,ts.fcode,tc.fmodel" +
            " from t_cbs_dtx_transaction  tc left join t_cbs_dtx_tx_scenes  ts on tc.fscenes_tx_id=ts.fid where tc.fxid=?";

    /**
     * The new retry-stat row uses trigger type 2 with both counts at 0 and fseq -1, unlike the
     * type-3 rows read by SQL_PREFIX.
     */
    private static final String SQL_TO_MANUAL = "INSERT INTO t_cbs_dtx_RETRY_STAT( FID,FXID,FTRIGGER_TYPE,FCOMMIT_RETRY_COUNT,FROLLBACK_RETRY_COUNT,fseq,FCREATE_TIME,FUPDATE_TIME)" +
            " VALUES(?,?,2,0,0,-1,NOW(),NOW())";

    protected abstract void setSql();

    protected abstract void recordRetryInfo(TxInfo txInfo);

    protected abstract void doJob(TxInfo txDO);

    protected abstract void warn(TxInfo txDO);

    @Override
    public void execute() {
        // All rows are read into memory first, so the DataSet is closed before any job runs.
        List<TxInfoExtra> txDOList = new ArrayList<>();
        try (
                DataSet ds = DB.queryDataSet(StatusTemplate.class.getSimpleName(), DBRoute.base, selectSql, null)
        ) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                TxInfoExtra txInfo = new TxInfoExtra();
                txInfo.setFid(row.getLong("trs_fid"));
                txInfo.setFxid(row.getString("fxid"));
                txInfo.setFtenantId(row.getString("ftenant_id"));
                txInfo.setFaccountId(row.getLong("faccount_id"));
                txInfo.setFcreateTime(row.getDate("fcreate_time"));
                txInfo.setFupdateTime(row.getDate("fupdate_time"));
                txInfo.setRetryStatId(row.getLong("rs_fid"));
                txInfo.setCommitRetryCount(row.getInteger("commit_retry_count"));
                txInfo.setRollbackRetryCount(row.getInteger("rollback_retry_count"));
                txInfo.setFtxType(row.getInteger("ftx_type"));
                txInfo.setRouteKey(row.getString("froutekey"));
                txInfo.setSerializer(row.getString("fserializer"));
                // Records with an empty fcontext get a null TempContextInfo, which
                // setRequestContext then ignores.
                txInfo.setTempContextInfo(convertContextInfo(row.getString("fcontext")));
                txDOList.add(txInfo);
            }
        } catch (Exception e) {
            ExceptionLogger.error(StatusTemplate.class, "SELECT t_cbs_dtx_transaction error", e);
            return;
        }
        txDOList.forEach((txDO) -> {
            try {
                this.recordRetryInfo(txDO);
                // The xid is set before doJob so the job runs under this transaction's id; the
                // finally block clears it even when the job throws.
                KdtxRequestContext.get().setXid(txDO.getFxid());
                setRequestContext(txDO.getTempContextInfo());
                this.doJob(txDO);
            } catch (Exception e) {
                ExceptionLogger.error(StatusTemplate.class, "execute job error.", e);
                // Returning here only ends this element's lambda; forEach moves on to the next
                // record.
                return;
            } finally {
                KdtxRequestContext.get().setXid(null);
            }

        });
    }

    /**
     * Reads only the first matching row; if no transaction has this xid, an empty map is returned,
     * and a missing scene row leaves phone, name, txCode and model null.
     */
    protected Map<String, String> getSceneInfo(String xid){
        Map<String, String> map = new HashMap<>();
        try(
                DataSet dataSet = DB.queryDataSet(StatusTemplate.class.getSimpleName(), DBRoute.base, SQL_SCENE_INFO,  new Object[]{xid});
        ){
            if(dataSet != null && dataSet.hasNext()){
                Row row = dataSet.next();
                map.put("phone", row.getString("fphone"));
                map.put("name", row.getString("fname"));
                map.put("routeKey", row.getString("froutekey"));
                map.put("txCode", row.getString("fcode"));
                map.put("model", row.getString("fmodel"));
            }
        }
        return map;
    }

    private TempContextInfo convertContextInfo(String contextStr){
        if(StringUtils.isEmpty(contextStr)){
            return null;
        }
        return JsonUtils.parseJson(contextStr, TempContextInfo.class);
    }

    /**
     * Inserts the manual-handling row first, then hands the xid to the compensation scheduler; if
     * the insert throws, the scheduler is not called.
     */
    protected void toManual(String xid) {
        Object[] params = { ID.genLongId(),xid };
        DB.execute(DBRoute.base, SQL_TO_MANUAL,params);
        compensateStrategyScheduler.joinAutoCompensate(xid);
    }

    /**
     * The stored user id and user name are copied only when the current context exists and has no
     * user id, so an existing user is never replaced.
     */
    private void setRequestContext(TempContextInfo tempContextInfo){
        if(tempContextInfo == null){
            return ;
        }
        RequestContext requestContext = RequestContext.get();
        if(requestContext == null){
            return ;
        }
        String userId = RequestContext.get().getUserId();
        if(RequestContext.get()!= null
                && StringUtils.isEmpty(userId)){
            RequestContext.get().setUserId(String.valueOf(tempContextInfo.getUserId()));
            RequestContext.get().setUserName(tempContextInfo.getUserName());
        }
    }
}
