package kd.bos.kdtx.server.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Runs coordinator work on a pool of daemon threads.
 */
public class ActionAsyncServiceImpl {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Integer.getInteger("kdtx.async.threads", 4), r -> {
                Thread t = new Thread(r, "kdtx-async");
                t.setDaemon(true);
                return t;
            });

    public interface AsyncTask {
        void run() throws Exception;
    }

    public static void asyncExecute(AsyncTask task) {
        POOL.execute(() -> runLogged(task));
    }

    /**
     * Runs the task with copies of this thread's request, kdtx and coordinator contexts.
     */
    public static void asyncExecuteAfterlCopyContext(AsyncTask task) {
        RequestContext rc = RequestContext.get();
        KdtxRequestContext kdtx = KdtxRequestContext.get();
        TcContext tc = TcContext.get();
        POOL.execute(() -> {
            ThreadLifeCycleManager.start();
            try {
                if (rc != null) {
                    RequestContext.set(rc);
                }
                KdtxRequestContext.set(kdtx);
                TcContext.getOrCreate();
                if (tc != null) {
                    copy(tc, TcContext.getOrCreate());
                }
                runLogged(task);
            } finally {
                TcContext.remove();
                KdtxRequestContext.set(null);
                ThreadLifeCycleManager.end();
            }
        });
    }

    private static void copy(TcContext from, TcContext to) {
        to.setXid(from.getXid());
        to.setTxCode(from.getTxCode());
        to.setTxType(from.getTxType());
        to.setActionType(from.getActionType());
        to.setRunMqModel(from.isRunMqModel());
        to.setTaskRetry(from.isRetry());
    }

    private static void runLogged(AsyncTask task) {
        try {
            task.run();
        } catch (Exception e) {
            ExceptionLogger.error(ActionAsyncServiceImpl.class, "KdtxMonitorLog async action error", e);
        }
    }
}
