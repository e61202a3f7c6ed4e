/*
 * Runs segment-merge tasks on a shared pool of daemon threads named XDB-SegMerge-N. Each submitted
 * task carries the caller's trace id, and the worker's thread name and thread locals are reset
 * after the task.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

public class SegMergeThreadPools {

    private static int coreThreads = 3;
    private static int maxThreads = 200;

    static {
        // The static blocks run in textual order, so these observers are registered before the
        // pool below reads coreThreads and maxThreads.
        ConfigurationUtil.observeInteger("xdb.sort.threadpool.coresize", 3, (value) -> {
            coreThreads = (Integer) value;
        });
        ConfigurationUtil.observeInteger("xdb.sort.threadpool.maxsize", 200, (value) -> {
            maxThreads = (Integer) value;
        });
    }

    private static final ThreadFactory tf = new ThreadFactory() {
        private final ThreadGroup g = new ThreadGroup("XDB-SegMerge");

        public Thread newThread(Runnable r) {
            return new SegMergeThread(g, r);
        }
    };

    private static ExecutorService pools;

    static {
        // Sizes are read once at class initialization. A SynchronousQueue hands each task straight
        // to a thread, creating threads up to maxThreads, and idle threads above the core count
        // end after 60 seconds.
        pools = ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(coreThreads, maxThreads, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), tf));
    }

    public static <V> Future<V> submit(Callable<V> callable) {
        // Captured on the calling thread, because the worker thread does not share its trace
        // context.
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        return pools.submit(() -> {
            try {
                SetThreadName.start();
                if (StringUtils.isNotEmpty(traceId)) {
                    TraceIdUtil.setCurrentTraceId(traceId);
                }
                return callable.call();
            } finally {
                SetThreadName.end();
                // Clearing thread locals keeps a pooled thread from carrying one task's state into
                // the next.
                ThreadLocals.release();
            }
        });
    }

    public static class SegMergeThread extends Thread {
        private static AtomicInteger seq = new AtomicInteger();

        public SegMergeThread(ThreadGroup g, Runnable r) {
            super(g, r);
            setName("XDB-SegMerge-" + seq.incrementAndGet());
            // Daemon threads do not keep the JVM alive.
            setDaemon(true);
        }
    }
}
