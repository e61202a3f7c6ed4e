/*
 * Both entry points hand a task to one fixed pool that also carries the request context; the
 * second also carries copies of the kdtx and coordinator contexts, taken before handoff. Task
 * failures are only logged, so callers never see them.
 */
package kd.bos.kdtx.server.async;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Runs coordinator work on a pool of daemon threads.
 */
public class ActionAsyncServiceImpl {

    /**
     * Pool size comes from kdtx.async.threads, default 4, read once at class load.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("kdtx-async", Integer.getInteger("kdtx.async.threads", 4));

    public interface AsyncTask {
        void run() throws Exception;
    }

    /**
     * Runs the task with a copy of this thread's request context (the account's database routes).
     */
    public static void asyncExecute(AsyncTask task) {
        POOL.executeIncludeRequestContext(() -> runLogged(task));
    }

    /**
     * Runs the task with copies of this thread's request and coordinator contexts and of its kdtx context
     * (the caller pops its xid as soon as the task is handed off).
     */
    public static void asyncExecuteAfterlCopyContext(AsyncTask task) {
        // Copies are taken on the calling thread before handoff, so the caller popping its xid
        // afterwards doesn't change what the task sees.
        KdtxRequestContext kdtx = KdtxRequestContext.get().copy();
        TcContext tc = TcContext.get() == null ? null : copy(TcContext.get(), new TcContext());
        POOL.executeIncludeRequestContext(() -> {
            try {
                KdtxRequestContext.set(kdtx);
                // The worker's TcContext is filled from the copy; with no coordinator context on
                // the caller, the worker gets a fresh empty one.
                TcContext to = TcContext.getOrCreate();
                if (tc != null) {
                    copy(tc, to);
                }
                runLogged(task);
            } finally {
                // Both contexts are cleared so the pooled thread carries nothing into its next
                // task.
                TcContext.remove();
                KdtxRequestContext.set(null);
            }
        });
    }

    /**
     * Only these six fields are copied; every other field keeps a new TcContext's default.
     */
    private static TcContext copy(TcContext from, TcContext to) {
        to.setXid(from.getXid());
        to.setTxCode(from.getTxCode());
        to.setTxType(from.getTxType());
        to.setActionType(from.getActionType());
        to.setRunMqModel(from.isRunMqModel());
        to.setTaskRetry(from.isRetry());
        return to;
    }

    private static void runLogged(AsyncTask task) {
        try {
            task.run();
        } catch (Exception e) {
            // The exception is logged and not rethrown.
            ExceptionLogger.error(ActionAsyncServiceImpl.class, "KdtxMonitorLog async action error", e);
        }
    }
}
