/*
 * Every getter reads its property anew, so a change takes effect at the next call;
 * Integer.getInteger gives the default when the property is missing or not a number.
 */
package kd.bos.kdtx.server.config;

/**
 * The coordinator's settings (system properties kdtx.*), read on each call.
 */
public class TransCoordinatorConfig {

    /** Seconds between two runs of the prepare, commit and rollback tasks. */
    public static int getTaskDelay() {
        return Integer.getInteger("kdtx.task.delay", 60);
    }

    /** Hour of the day of the daily clean-up. */
    public static int getTriggerHour() {
        return Integer.getInteger("kdtx.task.trigger.hour", 2);
    }

    /**
     * Seconds between runs of the auto-compensate task, default 300.
     */
    public static int getAutoCompensateTaskDelay() {
        return Integer.getInteger("kdtx.task.autocompensate.delay", 300);
    }

    /** Seconds a transaction stays committing before the commit task retries it. */
    public static int getTaskCommitTimeout() {
        return Integer.getInteger("kdtx.task.commit.timeout", 60);
    }

    /**
     * Most commit retries of one transaction, default 10.
     */
    public static int getTaskCommitRetryMax() {
        return Integer.getInteger("kdtx.task.commit.retry.max", 10);
    }

    /**
     * Seconds a transaction stays rolling back before the rollback task retries it, default 60.
     */
    public static int getTaskRollbackTimeout() {
        return Integer.getInteger("kdtx.task.rollback.timeout", 60);
    }

    /**
     * Most rollback retries of one transaction, default 10.
     */
    public static int getTaskRollbackRetryMax() {
        return Integer.getInteger("kdtx.task.rollback.retry.max", 10);
    }

    /** Seconds a preparing transaction may live before the prepare task rolls it back. */
    public static int getTaskPrepareTimeout() {
        return Integer.getInteger("kdtx.task.prepare.timeout", 600);
    }

    /** Seconds a task's Redis lock lives. */
    public static int getTaskLockTimeout() {
        return Integer.getInteger("kdtx.task.lock.timeout", 60);
    }

    /** Most nested transaction levels. */
    public static int getTransactionLevel() {
        return Integer.getInteger("kdtx.transaction.level", 3);
    }

    /** Minutes: younger in-flight transactions are not reported. */
    public static int getNotReportLessDuration() {
        return Integer.getInteger("kdtx.report.less.duration", 5);
    }

    /** Hours: the upper bound of the creation time of reported transactions. */
    public static int getNotReportMoreDuration() {
        return Integer.getInteger("kdtx.report.more.duration", 24);
    }

    /** Days that ended transactions and their logs are kept. */
    public static int getHistoryKeepDays() {
        return Integer.getInteger("kdtx.history.keep.days", 30);
    }
}
