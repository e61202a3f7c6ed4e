/*
 * Deletes old finished transactions in one TX handle: the rows of four child tables are deleted
 * first, then the transaction rows themselves. All statements use the same cutoff timestamp.
 */
package kd.bos.kdtx.server.tasks;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;

/**
 * Deletes the transactions that ended (committed, rolled back) more than kdtx.history.keep.days
 * days ago, with their branches, logs, retry counts and business ids.
 */
public class HistoryCleaner {

    private static final String ENDED = "SELECT fxid FROM t_cbs_dtx_transaction WHERE fstatus IN (4, 5) AND fupdate_time < ?";

    public void clean() {
        // With 7 keep days the cutoff is now minus 604,800,000 ms; the L literal keeps the product
        // in long arithmetic.
        Timestamp before = new Timestamp(System.currentTimeMillis() - TransCoordinatorConfig.getHistoryKeepDays() * 86400000L);
        Object[] params = {before};
        try (TXHandle tx = TX.requiresNew()) {
            // The child tables must go first, because their subquery finds xids in
            // t_cbs_dtx_transaction; if the transactions were deleted first, the children would be
            // left behind.
            for (String table : new String[]{"t_cbs_dtx_branch", "t_cbs_dtx_logs", "t_cbs_dtx_retry_stat", "t_cbs_dtx_business"}) {
                DB.execute(DBRoute.base, "DELETE FROM " + table + " WHERE fxid IN (" + ENDED + ")", params);
            }
            DB.execute(DBRoute.base, "DELETE FROM t_cbs_dtx_transaction WHERE fstatus IN (4, 5) AND fupdate_time < ?", params);
        }
    }
}
