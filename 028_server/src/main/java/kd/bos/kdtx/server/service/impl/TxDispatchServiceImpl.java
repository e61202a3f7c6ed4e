/*
 * Turns remote calls into coordinator actions and also serves the admin queries. Each action
 * method sets the TcContext fields it needs and calls proxyHandleTx or proxyHandleBranch inside
 * inContext. inContext clears the thread's context before and after, so every call starts empty
 * and leaves nothing behind. manuallyRetry and prepareTimeoutRollback read each transaction's
 * status, pick commit or rollback, and rerun it as a task retry, collecting skipped and failed
 * xids instead of throwing. The queries read the transaction, log, scene and business tables on
 * the base route.
 */
package kd.bos.kdtx.server.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.dao.SceneDao;
import kd.bos.kdtx.common.dto.TxInvokerAttachment;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.BusinessEntryInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.BusinessParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.param.TxActionParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.util.StringUtils;

/**
 * The coordinator's service entry (DtxTxDispatchService, registered by TCRegisterService and
 * loaded by name in MQ mode): each call runs the coordinator on a fresh TcContext.
 */
public class TxDispatchServiceImpl implements DtxTxDispatchService {

    /**
     * One coordinator serves all calls. Per-call state lives in TcContext, not in this object.
     */
    private final TransCoordinatorService coordinator = new TransCoordinatorServiceImpl();

    /**
     * Like Runnable, but it may throw checked exceptions, so the coordinator's exceptions pass
     * through unchanged.
     */
    private interface Call {
        void run() throws Exception;
    }

    private void inContext(Call call) throws Exception {
        // Also cleared first, in case an earlier task on the same thread left a context behind.
        TcContext.remove();
        try {
            call.run();
        } finally {
            // Runs in finally, so the context is removed even when the action throws.
            TcContext.remove();
        }
    }

    /**
     * TxInvoker passes the scene code, the DtxType code, the business ids, the MQ mode and the
     * route of the local-tx log.
     */
    @Override
    public void begin(String txCode, String txType, TxBusinessInfo txBusinessInfo, boolean runMqModel, String dbRoute) throws Exception {
        inContext(() -> {
            // Both setters reach the same instance, because getOrCreate returns the one it just
            // created.
            TcContext.getOrCreate().setRunMqModel(runMqModel);
            // An empty route becomes null, so insertTx writes a null froutekey.
            TcContext.getOrCreate().setDbRoute(StringUtils.isEmpty(dbRoute) ? null : dbRoute);
            coordinator.proxyHandleTx(ActionType.TX_BEGIN, new TxActionParam(txCode, txType, txBusinessInfo));
        });
    }

    @Override
    public void commit(boolean asyncCommit, TxInvokerAttachment attach) throws Exception {
        inContext(() -> {
            TcContext.getOrCreate().setAsyncCommit(asyncCommit);
            // The attachment goes to TxCommonService before the action runs.
            TxCommonService.setCallback(attach);
            // There is no param and no TcContext xid here, so the states take the xid from
            // KdtxRequestContext.
            coordinator.proxyHandleTx(ActionType.TX_COMMIT, null);
        });
    }

    @Override
    public void rollback(boolean asyncRollback, TxInvokerAttachment attach) throws Exception {
        inContext(() -> {
            TcContext.getOrCreate().setAsyncRollback(asyncRollback);
            TxCommonService.setCallback(attach);
            coordinator.proxyHandleTx(ActionType.TX_ROLLBACK, null);
        });
    }

    @Override
    public void branchRegister(BranchActionParam actionParam) throws Exception {
        inContext(() -> coordinator.proxyHandleBranch(ActionType.BRANCH_REGISTER, actionParam));
    }

    @Override
    public void setBusinessInfo(TxBusinessInfo txBusinessInfo) throws Exception {
        // Only the business info is passed; the scene code and the type are null.
        inContext(() -> coordinator.proxyHandleTx(ActionType.SET_BUSINESS_INFO, new TxActionParam(null, null, txBusinessInfo)));
    }

    @Override
    public void registerCascadeBranch(BranchActionParam actionParam) throws Exception {
        inContext(() -> coordinator.proxyHandleBranch(ActionType.CASCADE_BRANCH_REGISTER, actionParam));
    }

    @Override
    public void branchReport(BranchActionParam actionParam) throws Exception {
        inContext(() -> coordinator.proxyHandleBranch(ActionType.BRANCH_REPORT, actionParam));
    }

    /**
     * Each map names an "xid": a failed or stuck commit is committed again, a failed or stuck
     * rollback rolled back again; others are listed as wrong, failures as errors.
     */
    @Override
    public CompensateResponse manuallyRetry(List<Map<String, String>> xidParam) {
        // Only the xid key of each map is read.
        List<String> xids = new ArrayList<>();
        for (Map<String, String> map : xidParam) {
            xids.add(map.get("xid"));
        }
        return retry(xids, false);
    }

    @Override
    public CompensateResponse prepareTimeoutRollback(List<String> xidParam) {
        // Only PREPARING transactions qualify here, and each of them is rolled back.
        return retry(xidParam, true);
    }

    private CompensateResponse retry(List<String> xids, boolean preparing) {
        List<CompensateResponse.TxInfo> wrong = new ArrayList<>();
        List<CompensateResponse.TxInfo> err = new ArrayList<>();
        for (String xid : xids) {
            // A missing transaction row reads as status 0.
            int status = DB.query(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", new Object[]{xid},
                    rs -> rs.next() ? rs.getInt(1) : 0);
            // Example: with preparing false, COMMIT_FAILED picks TX_COMMIT, ROLLBACK_FAILED picks
            // TX_ROLLBACK and PREPARING picks nothing. With preparing true, only PREPARING picks
            // TX_ROLLBACK.
            ActionType action = null;
            if (preparing) {
                action = status == GlobalTxStatus.PREPARING.getCode() ? ActionType.TX_ROLLBACK : null;
            } else if (status == GlobalTxStatus.COMMITTING.getCode() || status == GlobalTxStatus.COMMIT_FAILED.getCode()) {
                action = ActionType.TX_COMMIT;
            } else if (status == GlobalTxStatus.ROLLBACKING.getCode() || status == GlobalTxStatus.ROLLBACK_FAILED.getCode()) {
                action = ActionType.TX_ROLLBACK;
            }
            if (action == null) {
                // A skipped entry carries the status name, so the caller sees why the xid was not
                // retried.
                wrong.add(new CompensateResponse.TxInfo(xid, GlobalTxStatus.get(status).getName()));
                continue;
            }
            // The request xid is saved here and restored in finally, because xid() falls back to
            // it and the loop changes it for each transaction.
            String old = KdtxRequestContext.get().getXid();
            try {
                // Copied into an effectively final local so the lambda can capture it.
                ActionType a = action;
                KdtxRequestContext.get().setXid(xid);
                inContext(() -> {
                    // The xid is set on both contexts, and BaseTcState.xid prefers the TcContext
                    // one.
                    TcContext.getOrCreate().setXid(xid);
                    // Marks the run as a task retry, so the action logs record the trigger as
                    // TASK.
                    TcContext.getOrCreate().setTaskRetry(true);
                    coordinator.proxyHandleTx(a, null);
                });
            } catch (Exception e) {
                // An exception only ends the work on this xid; the loop goes on with the next one.
                err.add(new CompensateResponse.TxInfo(xid, e.getMessage()));
            } finally {
                KdtxRequestContext.get().setXid(old);
            }
        }
        CompensateResponse response = new CompensateResponse();
        response.setWrongTxList(wrong);
        response.setErrTxList(err);
        return response;
    }

    @Override
    public List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam param) {
        // A filter is added only for a non-empty xid and for a non-zero status. WHERE 1 = 1 lets
        // each filter start with AND.
        StringBuilder sql = new StringBuilder("SELECT trs.fxid, trs.fstatus, trs.fsecondstatus, trs.fcreate_time, trs.fscenes_tx_id, trs.ftx_type, "
                + "trs.fmodel, trs.fparent_xid, ts.fname FROM t_cbs_dtx_transaction trs LEFT JOIN t_cbs_dtx_tx_scenes ts ON ts.fid = trs.fscenes_tx_id WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotEmpty(param.getXid())) {
            sql.append(" AND trs.fxid = ?");
            params.add(param.getXid());
        }
        if (param.getStatus() != 0) {
            sql.append(" AND trs.fstatus = ?");
            params.add(param.getStatus());
        }
        sql.append(" ORDER BY trs.fcreate_time DESC");
        // Paging happens while reading the rows: a negative start becomes 0, and a limit of 0 or
        // less means no limit.
        int start = Math.max(param.getStart(), 0);
        int limit = param.getLimit() > 0 ? param.getLimit() : Integer.MAX_VALUE;
        return DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            List<TxRetryInfo> list = new ArrayList<>();
            // Example: start 20 and limit 10 skip rows 0 to 19 and return rows 20 to 29. The size
            // check ends the loop once 10 rows are collected.
            for (int row = 0; rs.next() && list.size() < limit; row++) {
                if (row < start) {
                    continue;
                }
                TxRetryInfo info = new TxRetryInfo();
                info.setXid(rs.getString(1));
                info.setStatus(rs.getInt(2));
                info.setSecondStatus(rs.getInt(3));
                info.setTxCreatedTime(rs.getTimestamp(4));
                info.setTxSceneId(rs.getLong(5));
                info.setTxType(rs.getInt(6));
                info.setMode(rs.getString(7));
                info.setParentXid(rs.getString(8));
                info.setTxDesc(rs.getString(9));
                list.add(info);
            }
            return list;
        });
    }

    @Override
    public List<TxLogInfo> listTxLog(ListTxLogParam param) {
        String sql = "SELECT fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, ftraceid, fcreate_time, fupdate_time "
                + "FROM t_cbs_dtx_logs WHERE fxid = ? ORDER BY fcreate_time";
        return DB.query(DBRoute.base, sql, new Object[]{param.getXid()}, rs -> {
            List<TxLogInfo> list = new ArrayList<>();
            while (rs.next()) {
                TxLogInfo info = new TxLogInfo();
                info.setXid(rs.getString(1));
                info.setBranchXid(rs.getString(2));
                info.setActionType(rs.getInt(3));
                info.setTriggerType(rs.getString(4));
                info.setResult(rs.getInt(5));
                info.setRemark(rs.getString(6));
                info.setTraceId(rs.getString(7));
                info.setCreateTime(rs.getTimestamp(8));
                info.setUpdatedTime(rs.getTimestamp(9));
                list.add(info);
            }
            return list;
        });
    }

    @Override
    public List<TxSceneInfo> queryTxSceneInfo() {
        return DB.query(DBRoute.base, "SELECT fid, fcode, fname, fapp, fphone, fremark, fbusiness_type FROM t_cbs_dtx_tx_scenes", null, rs -> {
            List<TxSceneInfo> list = new ArrayList<>();
            while (rs.next()) {
                list.add(scene(rs));
            }
            return list;
        });
    }

    /**
     * The column order must match both SELECTs on t_cbs_dtx_tx_scenes that use this method.
     */
    private static TxSceneInfo scene(java.sql.ResultSet rs) throws java.sql.SQLException {
        TxSceneInfo info = new TxSceneInfo();
        info.setId(rs.getString(1));
        info.setCode(rs.getString(2));
        info.setName(rs.getString(3));
        info.setApp(rs.getString(4));
        info.setPhone(rs.getString(5));
        info.setRemark(rs.getString(6));
        info.setBusinessType(rs.getString(7));
        return info;
    }

    @Override
    public void insertOrUpdateTxSceneInfo(TxSceneInfo item) {
        // The id lookup decides between an insert through SceneDao and the update below. A null or
        // non-numeric id throws NumberFormatException from Long.parseLong.
        if (getTxSceneInfoById(item.getId()) == null) {
            SceneDao.saveSceneInfo(item);
        } else {
            DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_tx_scenes SET fcode = ?, fname = ?, fapp = ?, fphone = ?, fremark = ?, fbusiness_type = ? WHERE fid = ?",
                    new Object[]{item.getCode(), item.getName(), item.getApp(), item.getPhone(), item.getRemark(), item.getBusinessType(), Long.parseLong(item.getId())});
        }
    }

    @Override
    public TxSceneInfo getTxSceneInfoById(String id) {
        return DB.query(DBRoute.base, "SELECT fid, fcode, fname, fapp, fphone, fremark, fbusiness_type FROM t_cbs_dtx_tx_scenes WHERE fid = ?",
                new Object[]{Long.parseLong(id)}, rs -> rs.next() ? scene(rs) : null);
    }

    @Override
    public List<TxBusinessInfo> queryTxBusinessInfo(String txId, List<String> branchIds) {
        // Each business row becomes its own TxBusinessInfo, with a one-element id list.
        return DB.query(DBRoute.base, "SELECT fbusiness_type, fbusiness_id FROM t_cbs_dtx_business WHERE fxid = ?", new Object[]{txId}, rs -> {
            List<TxBusinessInfo> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new TxBusinessInfo(Collections.singletonList(rs.getString(2)), rs.getString(1)));
            }
            return list;
        });
    }

    /**
     * No business entry store is in this tree.
     */
    @Override
    public List<BusinessEntryInfo> queryBusinessEntry(BusinessParam businessParam) {
        return new ArrayList<>();
    }

    /**
     * Frees a business id from the transactions that hold it.
     */
    @Override
    public void unlockBusinessOrder(String businessId) {
        // Deletes the rows in every transaction, not only in one xid.
        DB.execute(DBRoute.base, "DELETE FROM t_cbs_dtx_business WHERE fbusiness_id = ?", new Object[]{businessId});
    }

    @Override
    public Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String txId) {
        return TxCommonService.queryRelativeTxBranchExecuteInfos(txId);
    }
}
