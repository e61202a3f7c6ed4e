/*
 * Read-only queries on the base route over branch rows: the transaction that owns a branch id,
 * whether a branch with a given sequence exists or is committed, and how many branches a
 * transaction has. Each method runs its own query and maps the first row only.
 */
package kd.bos.kdtx.server.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.entity.TxInfo;

/**
 * Reads the branches (t_cbs_dtx_branch) of the coordinator's transactions.
 */
public class BranchDao {

    /**
     * The transaction that holds the branch, or null.
     */
    public static TxInfo getTxInfoByBranchId(String branchId) {
        // The join goes through fxid. If the branch id matches several rows, only the first is
        // read.
        String sql = "SELECT t.fid, t.fxid, t.ftx_type, t.fstatus FROM t_cbs_dtx_transaction t "
                + "INNER JOIN t_cbs_dtx_branch b ON b.fxid = t.fxid WHERE b.fbranch_id = ?";
        return DB.query(DBRoute.base, sql, new Object[]{branchId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            TxInfo info = new TxInfo();
            info.setFid(rs.getLong(1));
            info.setFxid(rs.getString(2));
            info.setFtxType(rs.getInt(3));
            info.setFtransStatus(rs.getInt(4));
            return info;
        });
    }

    public static boolean registered(String xid, long seq) {
        String sql = "SELECT 1 FROM t_cbs_dtx_branch WHERE fxid = ? AND fseq = ?";
        // True when any row exists. The sequence is compared with fseq as insertBranch wrote it.
        return DB.query(DBRoute.base, sql, new Object[]{xid, seq}, rs -> rs.next());
    }

    public static int getCount(String xid) {
        String sql = "SELECT COUNT(1) FROM t_cbs_dtx_branch WHERE fxid = ?";
        // COUNT returns one row. The 0 fallback only covers an empty result set.
        return DB.query(DBRoute.base, sql, new Object[]{xid}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    public static boolean committed(String xid, long seq) {
        String sql = "SELECT 1 FROM t_cbs_dtx_branch WHERE fxid = ? AND fseq = ? AND fstatus = ?";
        // Compares with the COMMITTED code, so a branch in PREPARING or COMMIT_FAILED gives false.
        return DB.query(DBRoute.base, sql, new Object[]{xid, seq, BranchStatus.COMMITTED.getCode()}, rs -> rs.next());
    }
}
