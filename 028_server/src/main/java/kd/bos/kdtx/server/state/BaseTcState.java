/*
 * Base of the coordinator's transaction states. By default every move is refused with a
 * KdtxException that names the status and the xid, and subclasses override the moves their status
 * allows. It also holds the shared SQL work: inserting the transaction and branch rows from
 * TcContext, changing the status with a compare-and-set update, and driving branch commit or
 * rollback through BranchInvoker with a status and an action log for each branch. Two static maps
 * track which xids are committing or rolling back on this node. All writes go through
 * MultiDBWriteHandler, and the xid always comes from xid().
 */
package kd.bos.kdtx.server.state;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.dao.SceneDao;
import kd.bos.kdtx.common.entity.TempContextInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.BranchInvoker;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.kdtx.common.log.MultiDBWriteHandler;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;
import kd.bos.util.StringUtils;

/**
 * The rows of a global transaction (t_cbs_dtx_transaction, route base) and of its branches
 * (t_cbs_dtx_branch). A state only allows the moves its status has; the others refuse.
 */
public abstract class BaseTcState implements TcState, UpdateTxAdapter {

    /**
     * updateTx fills these when a move into COMMITTING or ROLLBACKING succeeds, and drops the xid
     * on any other successful move. All states on this node share them.
     */
    private static final ConcurrentHashMap<String, AccountInfo> committingMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AccountInfo> rollbackingMap = new ConcurrentHashMap<>();

    private int txType;

    /**
     * The status a transaction in this state has.
     */
    public abstract GlobalTxStatus getStatus();

    public static ConcurrentHashMap<String, AccountInfo> getCommittingMap() {
        return committingMap;
    }

    public static ConcurrentHashMap<String, AccountInfo> getRollbackingMap() {
        return rollbackingMap;
    }

    @Override
    public int getTxType() {
        return txType;
    }

    @Override
    public void setTxType(int txType) {
        this.txType = txType;
    }

    /**
     * The xid of this thread's TcContext, else of its KdtxRequestContext.
     */
    public static String xid() {
        TcContext tc = TcContext.get();
        // The TcContext xid comes first, so a retry that set it acts on that transaction even if
        // the request carries a different xid.
        return tc != null && tc.getXid() != null ? tc.getXid() : KdtxRequestContext.get().getXid();
    }

    @Override
    public void saveTx() throws Exception {
        throw refuse("save");
    }

    @Override
    public void registerBranch() throws Exception {
        throw refuse("register a branch of");
    }

    @Override
    public void commit(Object param) throws Exception {
        throw refuse("commit");
    }

    @Override
    public void rollback() throws Exception {
        throw refuse("roll back");
    }

    private KdtxException refuse(String what) {
        return new KdtxException("can't " + what + " a transaction in status " + getStatus() + ", xid " + xid());
    }

    @Override
    public boolean updateTx(GlobalTxStatus status, LocalTxLogStatus localStatus) throws Exception {
        String xid = xid();
        // The WHERE compares with this state's own status, so the move succeeds only if the row
        // still holds it. If another caller moved it first, 0 rows change and the method returns
        // false.
        String sql = localStatus == null
                ? "UPDATE t_cbs_dtx_transaction SET fstatus = ?, fupdate_time = NOW() WHERE fxid = ? AND fstatus = ?"
                : "UPDATE t_cbs_dtx_transaction SET fstatus = ?, fsecondstatus = ?, fupdate_time = NOW() WHERE fxid = ? AND fstatus = ?";
        // The parameter order follows the chosen SQL; when localStatus is given, the second value
        // fills fsecondstatus.
        Object[] params = localStatus == null
                ? new Object[]{status.getCode(), xid, getStatus().getCode()}
                : new Object[]{status.getCode(), localStatus.getCode(), xid, getStatus().getCode()};
        int rows = (Integer) MultiDBWriteHandler.execute(() -> DB.update(DBRoute.base, sql, params));
        if (rows > 0) {
            // Both maps are cleared first, so an xid sits in at most one of them. Example:
            // COMMITTING to COMMIT_FAILED drops the xid, and a later move back to COMMITTING adds
            // it again with a new time.
            committingMap.remove(xid);
            rollbackingMap.remove(xid);
            RequestContext rc = RequestContext.get();
            // Without a RequestContext, the tenant and account are null, but the time is still
            // recorded.
            AccountInfo account = new AccountInfo(rc == null ? null : rc.getTenantId(), rc == null ? null : rc.getAccountId(), new Date());
            if (status == GlobalTxStatus.COMMITTING) {
                committingMap.put(xid, account);
            } else if (status == GlobalTxStatus.ROLLBACKING) {
                rollbackingMap.put(xid, account);
            }
        }
        return rows > 0;
    }

    @Override
    public void deleteBusinessInfo() throws Exception {
        String xid = xid();
        // Removes every business id this transaction holds, which frees them for other
        // transactions.
        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, "DELETE FROM t_cbs_dtx_business WHERE fxid = ?", new Object[]{xid}));
    }

    /**
     * Inserts the transaction row (PREPARING) and its business ids from TcContext.
     */
    protected void insertTx() {
        TcContext tc = TcContext.get();
        // Requires this thread's TcContext with the xid already set.
        String xid = tc.getXid();
        TxSceneInfo scene = StringUtils.isEmpty(tc.getTxCode()) ? null : SceneDao.getSceneInfo(tc.getTxCode());
        // No scene code, an unknown scene or an empty scene id all give a scene id of 0.
        long sceneId = scene == null || StringUtils.isEmpty(scene.getId()) ? 0L : Long.parseLong(scene.getId());
        RequestContext rc = RequestContext.get();
        String context = null;
        String tenantId = null;
        long accountId = 0L;
        // The tenant, account and user are recorded only when there is a RequestContext. Account
        // and user ids are parsed as longs, and empty ones become 0.
        if (rc != null) {
            tenantId = rc.getTenantId();
            accountId = StringUtils.isEmpty(rc.getAccountId()) ? 0L : Long.parseLong(rc.getAccountId());
            TempContextInfo info = new TempContextInfo();
            info.setUserId(StringUtils.isEmpty(rc.getUserId()) ? 0L : Long.parseLong(rc.getUserId()));
            info.setUserName(rc.getUserName());
            context = JsonUtils.getParasStr(info);
        }
        int type = StringUtils.isEmpty(tc.getTxType()) ? 0 : Integer.parseInt(tc.getTxType());
        // The order matches the INSERT columns. fsecondstatus is fixed to 0 in the SQL, and both
        // timestamps come from NOW().
        Object[] params = {ID.genLongId(), xid, tc.getParentXid(), GlobalTxStatus.PREPARING.getCode(), type,
                tc.isRunMqModel() ? "MQ" : "RPC", sceneId, tc.getTxCode(), tenantId, accountId, tc.getDbRoute(), context};
        // The transaction row and its business ids are written in one handler call.
        MultiDBWriteHandler.execute(() -> {
            DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_transaction (fid, fxid, fparent_xid, fstatus, fsecondstatus, ftx_type, fmodel, "
                    + "fscenes_tx_id, fsign_code, ftenant_id, faccount_id, froutekey, fcontext, fcreate_time, fupdate_time) "
                    + "VALUES (?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW())", params);
            saveBusinessIds(xid, tc.getContextBusinessType(), tc.getContextBusinessIds());
            return 1;
        });
    }

    /**
     * Adds the business ids of the transaction (t_cbs_dtx_business).
     */
    public static void saveBusinessIds(String xid, String businessType, List<String> businessIds) {
        if (businessIds == null) {
            return;
        }
        for (String businessId : businessIds) {
            DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_business (fid, fxid, fbusiness_type, fbusiness_id, fcreate_time) VALUES (?, ?, ?, ?, NOW())",
                    new Object[]{ID.genLongId(), xid, businessType, businessId});
        }
    }

    /**
     * Inserts the branch of TcContext (status PREPARING).
     */
    protected void insertBranch() {
        TcContext tc = TcContext.get();
        long seq = StringUtils.isEmpty(tc.getContextBranchSeq()) ? 0L : Long.parseLong(tc.getContextBranchSeq());
        // -1 marks a branch whose scene branch id was not looked up because a code is missing.
        // Otherwise SceneDao resolves it.
        long sceneBranchId = StringUtils.isEmpty(tc.getTxCode()) || StringUtils.isEmpty(tc.getBranchCode())
                ? -1L : SceneDao.getSceneBranchIdByCode(tc.getTxCode(), tc.getBranchCode());
        Object[] params = {ID.genLongId(), tc.getXid(), seq, tc.getBranchId(), tc.getResource(), tc.getParas(), tc.getParasBytes(),
                BranchStatus.PREPARING.getCode(), sceneBranchId, tc.getBizId(), tc.getCascadeSeq() == null ? 0L : tc.getCascadeSeq(),
                tc.getParentBranchId(), tc.getLocalStatus()};
        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_branch (fid, fxid, fseq, fbranch_id, fresource, fparas, "
                + "fparas_bytes, fstatus, fscenes_branch_id, fbizid, fcascade_seq, fparent_branch_id, flocal_status, fcreate_time, fupdate_time) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW())", params));
    }

    /**
     * Commits each branch not yet committed, in register order; the first failure stops.
     */
    protected void commitBranches() throws Exception {
        // Runs in ascending fseq order. A branch that throws ends the loop, so later branches wait
        // for the next attempt; the earlier ones stay COMMITTED and are skipped then.
        for (Branch branch : loadBranches(xid(), "ASC")) {
            if (branch.status != BranchStatus.COMMITTED.getCode()) {
                invokeBranch(branch, true);
            }
        }
    }

    /**
     * Rolls back each branch not yet rolled back, in reverse register order.
     */
    protected void rollbackBranches() throws Exception {
        // Descending fseq order undoes the latest branch first. As with commit, an exception ends
        // the loop.
        for (Branch branch : loadBranches(xid(), "DESC")) {
            if (branch.status != BranchStatus.ROLLBACKED.getCode()) {
                invokeBranch(branch, false);
            }
        }
    }

    /**
     * Commits one branch (MQ mode: each branch commits when its message arrives).
     */
    public static void commitBranch(String xid, long seq) throws Exception {
        // Loads all branches and acts only on the one with this sequence. If that branch is
        // already committed it is skipped, so a repeated message does not invoke it again.
        for (Branch branch : loadBranches(xid, "ASC")) {
            if (branch.seq == seq && branch.status != BranchStatus.COMMITTED.getCode()) {
                invokeBranch(branch, true);
            }
        }
    }

    private static void invokeBranch(Branch branch, boolean commit) throws Exception {
        // Empty paras give a default DtxParas. The stored bytes are attached either way.
        DtxParas paras = StringUtils.isEmpty(branch.paras) ? new DtxParas() : JsonUtils.parseJson(branch.paras, DtxParas.class);
        paras.setParasBytes(branch.parasBytes);
        InvokeType type = commit ? InvokeType.BRANCH_COMMIT : InvokeType.BRANCH_ROLLBACK;
        KdtxRequestContext kdtx = KdtxRequestContext.get();
        // The branch id is swapped into the request context for the call and restored in finally,
        // even when the call fails.
        String oldBranchId = kdtx.getBranchId();
        kdtx.setBranchId(branch.branchId);
        try {
            DBLogger.traceAction(() -> {
                Object result;
                try {
                    // The retry count depends on whether this is a commit or a rollback.
                    result = new BranchInvoker(type, DtxConfig.getRetriesByType(type)).doInvoke(paras);
                } catch (Exception e) {
                    // The failure status is recorded before the exception is rethrown, so
                    // traceAction and the caller still see the exception.
                    setBranchStatus(branch, commit ? BranchStatus.COMMIT_FAILED : BranchStatus.ROLLBACK_FAILED, null);
                    throw e;
                }
                // The result is serialized into fresult; a null result stores null.
                byte[] bytes = result == null ? null : JsonUtils.serialization(result);
                setBranchStatus(branch, commit ? BranchStatus.COMMITTED : BranchStatus.ROLLBACKED, bytes);
            }, branch.xid, branch.branchId, commit ? ActionType.BRANCH_COMMIT : ActionType.BRANCH_ROLLBACK);
        } finally {
            kdtx.setBranchId(oldBranchId);
        }
    }

    private static void setBranchStatus(Branch branch, BranchStatus status, byte[] result) {
        // Keyed on the row's fid, not on xid and seq.
        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base,
                "UPDATE t_cbs_dtx_branch SET fstatus = ?, fresult = ?, fupdate_time = NOW() WHERE fid = ?",
                new Object[]{status.getCode(), result, branch.id}));
    }

    private static List<Branch> loadBranches(String xid, String order) {
        // order is concatenated into the SQL; the callers here pass only ASC or DESC.
        String sql = "SELECT fid, fxid, fseq, fbranch_id, fparas, fparas_bytes, fstatus FROM t_cbs_dtx_branch WHERE fxid = ? ORDER BY fseq " + order;
        return DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> {
            List<Branch> list = new ArrayList<>();
            while (rs.next()) {
                Branch b = new Branch();
                b.id = rs.getLong(1);
                b.xid = rs.getString(2);
                b.seq = rs.getLong(3);
                b.branchId = rs.getString(4);
                b.paras = rs.getString(5);
                b.parasBytes = rs.getBytes(6);
                b.status = rs.getInt(7);
                list.add(b);
            }
            return list;
        });
    }

    /**
     * A snapshot of the row taken at load time. Its status is not refreshed after invokeBranch
     * updates the table.
     */
    private static class Branch {
        long id;
        String xid;
        long seq;
        String branchId;
        String paras;
        byte[] parasBytes;
        int status;
    }
}
