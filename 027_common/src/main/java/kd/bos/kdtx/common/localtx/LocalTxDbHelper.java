/*
 * Keeps branch logs of a distributed transaction in t_dtx_local_tx_log on the business route and
 * updates the global transaction row in t_cbs_dtx_transaction on DBRoute.base. insert appends a
 * log in status UNPUBLISHED with the next sequence number for the xid and, for the first branch,
 * records the route key on the global row. received and updateLocalBranchStatus change a branch's
 * status only from the expected states. allReceived marks the global row once no branch is left in
 * status 0 or 1. getLocalTxLogList, localTxLogCount and getDtxParas read inside a TX.requiresNew
 * handle.
 */
package kd.bos.kdtx.common.localtx;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;

/**
 * 本地事务db操作帮助类
 * 
 *
 */
public class LocalTxDbHelper {

    /**
     * A null seq returns every log of the xid; otherwise the seq is concatenated into the SQL and
     * only that sequence is read.
     */
    public static TreeSet<LocalTxLog> getLocalTxLogList(final DBRoute dbRoute, String xid, final Long seq) {
        TreeSet<LocalTxLog> ret = null;
        // The query runs inside a TX.requiresNew handle that try-with-resources closes when the
        // block ends.
        try(TXHandle h = TX.requiresNew()){
            String sql = "SELECT TOP 1000, 0 fid,fxid,fseq,fcloud_id,fapp_id,fresource,fpara_type,fparas,fcode,fbizid, fparas_bytes, fstatus FROM t_dtx_local_tx_log WHERE fxid = ? "
                    + (seq == null ? "" : "and fseq=" + seq)
                    + " ORDER BY fseq ASC";
            Object[] params = new Object[] { xid };
            ret = DB.query(dbRoute, sql, params, rs->{
                // The TreeSet orders logs by LocalTxLog.compareTo, that is by seq; two rows with
                // the same seq count as equal and only the first one is kept.
                TreeSet<LocalTxLog> localTxLogSet = new TreeSet<>();
                while(rs.next()) {
                    LocalTxLog localTxLog = new LocalTxLog();
                    // Columns are read by their position in the select list, so the SQL and these
                    // indexes must change together.
                    localTxLog.setFid(rs.getLong(1));
                    localTxLog.setXid(rs.getString(2));
                    localTxLog.setSeq(rs.getLong(3));
                    localTxLog.setCloudId(rs.getString(4));
                    localTxLog.setAppId(rs.getString(5));
                    localTxLog.setResource(rs.getString(6));
                    localTxLog.setParaType(rs.getString(7));
                    localTxLog.setParas(rs.getString(8));
                    localTxLog.setCode(rs.getString(9));
                    localTxLog.setBizId(rs.getString(10));
                    localTxLog.setParaBytes(rs.getBytes(11));
                    localTxLog.setStatus(rs.getInt(12));
                    localTxLogSet.add(localTxLog);
                }
                return localTxLogSet;
            });
        }
        return ret;
    }

    public static long localTxLogCount(DBRoute dbRoute, String xid) {
        String sql = "SELECT count(fid) FROM t_dtx_local_tx_log WHERE fxid = ? ";
        Object[] params = new Object[] { xid };
        long count = 0;
        try(TXHandle h = TX.requiresNew()){
            // Returns 0 when the query yields no row.
            count = DB.query(dbRoute, sql, params, rs-> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            });
        }
        return count;
    }

    public static void insert(DBRoute dbRoute, String xid, DtxParas dtxParas) {
        // 新增本地事务记录
        String seqSql = "SELECT CASE WHEN (COUNT(1) = 0) THEN 0 ELSE MAX(fseq) + 1 END FROM t_dtx_local_tx_log WHERE fxid = ?";
        Object[] seqParams = new Object[] { xid };
        // Unlike the list and count readers, insert opens no TX.requiresNew handle of its own.
        long newSeq = DB.query(dbRoute, seqSql, seqParams, rs->{
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        }) ;
        // Every new log starts in status UNPUBLISHED, with its create time taken from the
        // database's now().
        String sql = "INSERT INTO t_dtx_local_tx_log(fid,fxid,fseq,fcloud_id,fapp_id,fresource,fpara_type,fparas,fcode,fbizid, fcreate_time , fparas_bytes,fstatus) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,now() ,?,?)";
        Object[] params =
                new Object[] {ID.genLongId(), xid, newSeq, dtxParas.getCloudId(), dtxParas.getAppId(),
                        dtxParas.getResource(), dtxParas.getParamType(),
                        dtxParas.getParam(), dtxParas.getBranchCode(), dtxParas.getBizId(), dtxParas.getParasBytes(),
                        LocalTxLogStatus.UNPUBLISHED.getCode()};
        DB.execute(dbRoute, sql, params);
        // 第一个分支的时候需要保存路由标识
        if (newSeq == 0) {
            // Only the branch that got seq 0 writes dbRoute's route key, so the global row is set
            // once per xid, from its first branch.
            saveRouteKey(xid, dbRoute.getRouteKey());
        }
    }

    /**
     * Runs in its own transaction on base, so the route key is written independently of the
     * caller's insert.
     */
    private static void saveRouteKey(String xid, String routekey){
        try(TXHandle txHandle = TX.requiresNew()){
            String sql = "update t_cbs_dtx_transaction set froutekey=? where fxid=?";
            DB.execute(DBRoute.base, sql, new Object[] { routekey, xid });
        }
    }

    /**
     * 更新分支状态
     * @param dbRoute
     * @param xid
     * @param seq
     * @param status
     * @param oldStatus
     */
    public static void updateLocalBranchStatus(DBRoute dbRoute, String xid, long seq, LocalTxLogStatus status, LocalTxLogStatus oldStatus) {
        // Works as a compare-and-set: the row changes only if it still holds oldStatus, and
        // otherwise nothing is updated and no error is raised here.
        String sql = "UPDATE t_dtx_local_tx_log SET fstatus=? WHERE fxid=? and fseq=? and fstatus=?";
        DB.execute(dbRoute, sql, new Object[] {status.getCode(), xid, seq, oldStatus.getCode()});
    }

    /**
     * 更新分支为收到状态
     */
    public static void received(DBRoute dbRoute, String xid, long seq) {
        // Only rows in status 0 or 1 move to RECEIVED; rows already RECEIVED or in any other
        // status are left alone, so repeating the call changes nothing.
        String sql = "UPDATE t_dtx_local_tx_log SET fstatus=? WHERE fxid=? and fseq=? and fstatus in (0,1)";
        DB.execute(dbRoute, sql, new Object[] {LocalTxLogStatus.RECEIVED.getCode(), xid, seq});
    }

    public static boolean isReceived(DBRoute dbRoute, String xid, long seq) {
        String sql = "select 1 from t_dtx_local_tx_log WHERE fxid=? and fseq=? and fstatus=?";
        // True when a matching RECEIVED row exists, since ResultSet.next reports whether a first
        // row came back.
        return DB.query(dbRoute, sql, new Object[] {xid, seq, LocalTxLogStatus.RECEIVED.getCode()}, ResultSet::next);
    }

    private static boolean isAllReceived(DBRoute dbRoute, String xid) {
        // True when no log of the xid is left in status 0 or 1, which also holds for an xid with
        // no logs at all.
        String sql = "select count(*) from t_dtx_local_tx_log where fxid=? and fstatus in (0,1)";
        return DB.query(dbRoute, sql, new Object[] {xid}, rs -> {
            int count = 0;
            if (rs.next()) {
                count = rs.getInt(1);
            }
            return count == 0;
        });
    }

    public static void allReceived(DBRoute dbRoute, String xid) {
        // A null dbRoute skips the branch check and marks the global row without condition.
        if ((dbRoute == null || isAllReceived(dbRoute, xid))) {
            String sql = "UPDATE t_cbs_dtx_transaction SET fsecondstatus=? ,fupdate_time=NOW() WHERE fxid=? ";
            // Sets the global row's second status to the RECEIVED code and refreshes its update
            // time on DBRoute.base.
            DB.execute(DBRoute.base, sql, new Object[] { LocalTxLogStatus.RECEIVED.getCode(), xid });
        }
    }

    /**
     * 获取分支信息
     * @param dbRoute
     * @param xid
     * @param scenesCode
     * @return
     */
    public static HashSet<DtxParas> getDtxParas(DBRoute dbRoute, String xid, String scenesCode) {
        HashSet<DtxParas> ret = null;
        try(TXHandle tx = TX.requiresNew()){
            String sql = "SELECT TOP 1000, 0 fresource, fcode, fseq, fbizid, fparas_bytes, fcloud_id, fapp_id,"
                    + " fpara_type, fparas FROM t_dtx_local_tx_log WHERE fxid = ? ORDER BY fseq ASC";
                Object[] params = new Object[] { xid };
                // Scene code and xid come from the arguments rather than the table, and txType is
                // always set to the EC code as a string.
                ret = DB.query(dbRoute, sql, params, rs-> {
                    // A HashSet does not keep the fseq order that the query sorts by.
                    HashSet<DtxParas> dtxParaSet = new HashSet<>();
                    while(rs.next()) {
                        DtxParas dtxParas = new DtxParas();
                        dtxParas.setResource(rs.getString(1));
                        dtxParas.setSceneCode(scenesCode);
                        dtxParas.setBranchCode(rs.getString(2));
                        dtxParas.setSeq(rs.getLong(3));
                        dtxParas.setBizId(rs.getString(4));
                        dtxParas.setXid(xid);
                        dtxParas.setParasBytes(rs.getBytes(5));
                        dtxParas.setCloudId(rs.getString(6));
                        dtxParas.setAppId(rs.getString(7));
                        dtxParas.setParamType(rs.getString(8));
                        dtxParas.setParam(rs.getString(9));
                        dtxParas.setTxType(Integer.toString(DtxType.EC.getCode()));
                        dtxParaSet.add(dtxParas);
                    }
                    return dtxParaSet;
                }) ;
        }
        return ret;
    }
}
