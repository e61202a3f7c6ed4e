/*
 * Counts the rows of t_cbs_dtx_transaction per fstatus and writes the result to the log as a
 * single info line. The constructor gives LockTemplate the thread name and lock key, and
 * LockTemplate calls execute.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.tasks.template.LockTemplate;

/**
 * Daily report of the account's transactions per status, in the log.
 */
public class ArchiveReporterTask extends LockTemplate {

    private static final String THREAD_NAME = "ArchiveReporterTask-Thread";
    private static final String LOCK_KEY = "kdtx.archive-report-task";

    public ArchiveReporterTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
    }

    @Override
    protected void execute() {
        StringBuilder report = new StringBuilder("KdtxMonitorLog transactions by status:");
        // Statuses with no rows get no pair, so an empty table logs the prefix alone. Each row
        // appends " <status>=<count>", for example " X=3".
        DB.query(DBRoute.base, "SELECT fstatus, COUNT(1) FROM t_cbs_dtx_transaction GROUP BY fstatus", null, rs -> {
            while (rs.next()) {
                report.append(' ').append(GlobalTxStatus.get(rs.getInt(1))).append('=').append(rs.getLong(2));
            }
            return null;
        });
        ExceptionLogger.info(ArchiveReporterTask.class, report.toString());
    }
}
