/*
 * Runs the daily history cleanup as a LockTemplate job. The constructor hands the thread name and
 * lock key to the superclass, and execute runs the HistoryCleaner.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.server.tasks.template.LockTemplate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 定时清理任务之执行清理动作
 *
 */
public class CleanUpTask extends LockTemplate {

    private static final Log logger = LogFactory.getLog(CleanUpTask.class);

    private static final String THREAD_NAME = "CleanUpTask-Thread";
    private static final String LOCK_KEY = "kdtx.clean-task";

    public CleanUpTask(){
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
    }

    @Override
    public void execute() {
        HistoryCleaner historyCleaner = new HistoryCleaner();
        try {
            logger.info("HistoryCleaner start...");
            historyCleaner.clean();
            logger.info("HistoryCleaner finished.");
        } catch (Exception e) {
            // Every exception from the cleaner is logged here and not thrown out of execute.
            ExceptionLogger.error(CleanUpTask.class, "history data clean error.", e);
        }
    }
}
