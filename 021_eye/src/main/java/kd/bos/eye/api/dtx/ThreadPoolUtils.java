/*
 * Runs dtx monitoring work on one dedicated pool thread and blocks the caller until it finishes,
 * so tasks submitted here execute one at a time.
 */
package kd.bos.eye.api.dtx;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ThreadPoolUtils {
    private static final Log logger = LogFactory.getLog(ThreadPoolUtils.class);
    private final static ThreadPool DTX_ACCOUNT_EXECUTOR = ThreadPools.newFixedThreadPool("Monitor-DTX", 1);

    public static <T> T submit(Callable<T> callable) {
        Future<T> future = DTX_ACCOUNT_EXECUTOR.submit(callable);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.info("getting dtx scenes info in future. Error: ", e);
        }
        // Null reaches the caller when the task threw or the wait was interrupted; the cause is
        // only logged.
        return null;
    }
}
