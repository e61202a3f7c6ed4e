/*
 * Mutual exclusion through a database row: lock inserts the key into a table whose primary key is
 * that key, and unLock deletes the row. A second insert of the same key therefore fails, and the
 * failure surfaces as a KDException rather than a false result. The table is created if missing on
 * first use per account.
 */
package kd.bos.dts.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;

public class DBLock implements Lock{
    private String lockKey;
    private static String tableName = "T_DTS_LOCK";
    private static String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES "
            + "WHERE KSQL_TABNAME = '" + tableName + "') "
            + "CREATE TABLE "+ tableName +" (FLOCKKEY varchar(255) NOT NULL PRIMARY KEY)";
    private static String insertSql = "INSERT INTO "+ tableName +"(FLOCKKEY) VALUES(?)";
    private static String deleteSql = "delete from "+ tableName +" where FLOCKKEY = ?";
    /**
     * Records per account that the create-if-missing statement ran, so it runs once per account
     * per JVM.
     */
    private static Map<String,Boolean> accountCreateMap = new ConcurrentHashMap<String, Boolean>();
    private String accoutId;
    private volatile boolean locked = false;
    
    
    
    DBLock(String key) {
        this.lockKey = key;
        // An account from the request context is required; a null one raises a KDException before
        // any table work.
        this.accoutId = RequestContext.get().getAccountId();
        if (accoutId == null) { 
            throw new KDException(DtsErrorCode.cannotbenull, "accoutId");
        }
        initTable(accoutId);
    }


    private void initTable(String accoutId) {
        accountCreateMap.computeIfAbsent(accoutId, k -> {
            DB.execute(DBRoute.basedata, createTableSql);
            return true;
        });
    }
    
    @Override
    public boolean lock() {
        try {
            DB.execute(DBRoute.basedata, insertSql, new Object[]{lockKey});
            locked = true;
            return true;
        } catch (Throwable e) {
            throw new KDException(e, DtsErrorCode.exectueDBError, "DBLock.lock()");
        }
    }

    @Override
    public void unLock() {
        try {
            // Deletes only when this instance inserted the row, so unLock after a failed lock, or
            // a second unLock, does not remove a row that belongs to another holder.
            if (locked) {
                DB.execute(DBRoute.basedata, deleteSql, new Object[]{lockKey});
                locked = false;
            }
        } catch (Throwable e) {
            throw new KDException(e, DtsErrorCode.exectueDBError, "DBLock.unLock()");
        }
    }

}
