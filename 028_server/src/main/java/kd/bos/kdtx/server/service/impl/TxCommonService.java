/*
 * Provides shared coordinator services over the transaction tables: saving and reading a
 * per-transaction callback target, publishing a transaction's final result to that target over MQ,
 * and reporting branch execution details for the transactions tied to a business id. setCallback
 * stores the target as one string in fcallback, and callback splits that string apart again, so
 * the two methods depend on the same format. callback combines the global outcome with each
 * branch's stored response before publishing. The business-id report runs one query for the xid
 * list, then one branch query per xid.
 */
package kd.bos.kdtx.server.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.dto.TxInvokerAttachment;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.CallbackInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxGlobalResult;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.common.log.MultiDBWriteHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.util.StringUtils;

/**
 * 事务协调者提供的公共服务
 *
 */
public class TxCommonService {

    private static final Log logger = LogFactory.getLog(TxCommonService.class);
    // isInnerClass#callbackAppid#callbackClassName
    private static final String CALLBACK_PATTERN = "#";


    /**
     * The xid comes from KdtxRequestContext; a null attachment or null callback info makes this
     * method do nothing.
     */
    public static void setCallback(TxInvokerAttachment txInvokerAttachment){
        String xid = KdtxRequestContext.get().getXid();
        CallbackInfo callbackInfo = txInvokerAttachment==null?null:txInvokerAttachment.getCallbackInfo();
        try{
            if (callbackInfo != null) {

                // 采用 isInnerClass#appid#classname 的格式拼接
                final String callbackStr = (callbackInfo.isInnerClass()?1:0)+CALLBACK_PATTERN+callbackInfo.getAppId()
                        +CALLBACK_PATTERN+callbackInfo.getClassName();

                // The write goes through MultiDBWriteHandler; the lambda's return value of 1
                // carries no meaning here.
                MultiDBWriteHandler.execute(()->{
                    String sql = "update t_cbs_dtx_transaction set fcallback=? where fxid=?";
                    DB.execute(DBRoute.base, sql, new Object[]{callbackStr, xid});
                    return 1;
                });

            }
        }catch (Exception e){
            logger.error("save callback info error:", e);
            // Any failure is logged and rethrown as a KdtxException that keeps the cause.
            throw new KdtxException("save callback info error:"+e.getMessage(),e);
        }

    }

    /**
     * Returns null when no transaction row matches or when fcallback is null.
     */
    public static String getCallbackInfo(String xid ){
        String sql = "select fcallback from t_cbs_dtx_transaction where fxid=?";
        return DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> {
            String callbackInfo = null;
            if (rs.next()) {
                callbackInfo = rs.getString(1);
            }
            return callbackInfo;
        });
    }

    public static void callback(String xid, boolean commited, boolean rollbacked){
        String callbackInfo = getCallbackInfo(xid);
        // Nothing is published when no callback is stored for the xid.
        if(StringUtils.isNotEmpty(callbackInfo)){
            // 回调
            MessagePublisher publisher = MQFactory.get().createPartitionPublisher("kdtx", "callback", PartitionStrategy.APP_ID);
            try{
                // Using "1#app1#a.B", the parts are "1", "app1" and "a.B". A string with fewer
                // than three parts throws an ArrayIndexOutOfBoundsException, which is rewrapped
                // below as a KdtxException.
                String isInnerClass = callbackInfo.split(CALLBACK_PATTERN)[0];
                String appId = callbackInfo.split(CALLBACK_PATTERN)[1];
                String className = callbackInfo.split(CALLBACK_PATTERN)[2];

                DtxResult result = new DtxResult();
                result.setCallbackClassName(className);
                // Only the exact flag "1" marks an inner class; any other value means false.
                result.setInnerClass("1".equals(isInnerClass));
                result.setXid(xid);

                // 全局结果
                DtxGlobalResult globalResult = new DtxGlobalResult();
                globalResult.setCommitted(commited);
                globalResult.setRollbacked(rollbacked);
                result.setDtxGlobalResult(globalResult);
                // 分支事务结果
                String branchSql = "SELECT fseq,fresource,fresult FROM t_cbs_dtx_branch WHERE fxid = ? ";
                List<DtxBranch> branches = new ArrayList<>(4);
                // try-with-resources closes the DataSet even if deserialization of a branch
                // response throws.
                try (DataSet dataSet = DB.queryDataSet("dtx_callback", DBRoute.base, branchSql, new Object[]{xid})) {
                    while(dataSet.hasNext()){
                        Row row = dataSet.next();
                        DtxBranch branch = new DtxBranch();
                        branch.setRegistrySeq(row.getInteger("fseq"));
                        branch.setResource(row.getString("fresource"));
                        Object param = row.get("fresult");
                        DtxResponse response = null;
                        // fresult holds the serialized response bytes; when it is null, the branch
                        // is published with a null response.
                        if(param!=null){
                            response = (DtxResponse)JsonUtils.deSerialization((byte[])param);
                        }

                        branch.setDtxResponse(response);
                        branches.add(branch);
                    }
                }
                result.setBranchList(branches);

                // The appId is passed along with the result, matching the APP_ID partition
                // strategy chosen for the publisher.
                publisher.publish(result, appId);
                logger.info("kdtx callback success for xid "+xid);
            }catch (Exception e){
                throw new KdtxException("kdtx callback publish message error:"+e.getMessage(),e);
            }finally {
                publisher.close();
            }

        }
    }

    /**
     * 根据业务ID查询过往提交这里面所有子事务执行情况
     * @param businessId 业务ID
     */
    public static Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId) {
        // key 事务 ID
        Map<String, List<BranchExecuteInfo>> xidBranchExecuteInfo = new HashMap<>(8);
        // 查询所有关联的事务
        List<String> relativeTxs = queryRelativeTx(businessId);
        // An empty business id makes queryRelativeTx return null, and the caller gets an empty
        // map. The xids are queried newest first, but the HashMap does not keep that order.
        if (relativeTxs == null) {
            return xidBranchExecuteInfo;
        }
        for (String xid : relativeTxs) {
            List<BranchExecuteInfo> branchExecuteInfo = queryTxBranchExecuteInfo(xid);
            xidBranchExecuteInfo.put(xid, branchExecuteInfo);
        }
        return xidBranchExecuteInfo;
    }

    /**
     * 获取事务下所有子事务执行情况
     * @param xid 事务 ID
     */
    private static List<BranchExecuteInfo> queryTxBranchExecuteInfo(String xid) {
        List<BranchExecuteInfo> branchExecuteInfos = new ArrayList<>(4);
        // An empty xid yields an empty list without a query.
        if (StringUtils.isEmpty(xid)) {
            return branchExecuteInfos;
        }
        // The log join produces one row per log entry, and rows are sorted newest log first, with
        // ties ordered by fresult. A branch with no logs still yields one row.
        String branchSql = "select br.fxid, br.fbranch_id, br.fstatus, br.fseq, sc.fcode, sc.fname, lo.fremark, lo.fresult from t_cbs_dtx_branch br " +
                "left join t_cbs_dtx_branch_scenes sc on br.fscenes_branch_id = sc.fentryid " +
                "left join t_cbs_dtx_logs lo on br.fbranch_id = lo.fbranch_id " +
                "where br.fxid = ? order by lo.fcreate_time desc,lo.fresult";
        DB.query(DBRoute.base, branchSql, new Object[]{xid}, rs -> {
            Set<String> branchIds = new HashSet<>(4);
            while (rs.next()) {
                String branchId = rs.getString("fbranch_id");
                // HashSet.add returns false for a branch id already seen, so only the first row
                // per branch, meaning its newest log, is used. For example, logs at t2 with result
                // -1 and remark "timeout" and at t1 with result 1 give branchError "timeout".
                if (branchIds.add(branchId)) {
                    BranchExecuteInfo branchExecuteInfo = new BranchExecuteInfo();
                    branchExecuteInfo.setXid(rs.getString("fxid"));
                    branchExecuteInfo.setBranchId(branchId);
                    int status = rs.getInt("fstatus");
                    String statusDes = "";
                    try{
                        GlobalTxStatus globalTxStatus = GlobalTxStatus.get(status);
                        statusDes = globalTxStatus.getName();
                    }catch(Exception e){
                        // ignored
                    }
                    branchExecuteInfo.setBranchStatus(status);
                    branchExecuteInfo.setBranchStatusDesc(statusDes);
                    branchExecuteInfo.setSeq(rs.getInt("fseq"));
                    branchExecuteInfo.setBranchSceneCode(rs.getString("fcode"));
                    branchExecuteInfo.setBranchSceneName(rs.getString("fname"));
                    // getInt returns 0 for SQL NULL, so a branch without logs never gets an error
                    // set.
                    int logResult = rs.getInt("fresult");
                    String logLastedRemark = rs.getString("fremark");
                    if (logResult == -1 && StringUtils.isNotEmpty(logLastedRemark)){
                        branchExecuteInfo.setBranchError(logLastedRemark);
                    }
                    branchExecuteInfos.add(branchExecuteInfo);
                }
            }
            // The results are collected into the captured list, so the query's own return value is
            // not used.
            return null;
        });

        return branchExecuteInfos;
    }

    /**
     * 查询业务关联的事务列表
     * @param businessId 业务ID
     */
    private static List<String> queryRelativeTx(String businessId) {
        if (StringUtils.isEmpty(businessId)) {
            // Returns null rather than an empty list; queryRelativeTxBranchExecuteInfos checks for
            // this.
            return null;
        }
        String sql = "select fxid from t_cbs_dtx_business where fbusiness_id = ? order by fcreate_time desc";
        return DB.query(DBRoute.base, sql, new Object[]{businessId}, rs -> {
            List<String> xids = new ArrayList<>(1);
            while (rs.next()) {
                xids.add(rs.getString("fxid"));
            }
            return xids;
        });
    }
}
