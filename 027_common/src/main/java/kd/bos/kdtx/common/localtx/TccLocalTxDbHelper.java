/*
 * Records a TCC try by inserting one row into t_dtx_local_tcc on the caller's route, holding a
 * freshly generated id, the xid and the database's current time.
 */
package kd.bos.kdtx.common.localtx;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * TCC本地数据库操作帮助类
 * 
 *
 */
public class TccLocalTxDbHelper {
    private static Log logger = LogFactory.getLog(TccLocalTxDbHelper.class);
    public static void insertTCCTable(String xid, DBRoute dbRoute) throws TCCTryException {
        // A null route writes nothing and returns normally.
        if (dbRoute != null) {
            String sql = "INSERT INTO t_dtx_local_tcc (fid, fxid, fcreate_time)VALUES (?, ?, NOW())";
            Object[] params = {ID.genLongId(), xid};
            try {
                DB.execute(dbRoute, sql, params);
            } catch (Exception e) {
                String errorMessage = "TCC Try insert TCC table error.";
                logger.error(errorMessage, e);
                throw new TCCTryException(errorMessage, e);
            }
        }
    }
}
