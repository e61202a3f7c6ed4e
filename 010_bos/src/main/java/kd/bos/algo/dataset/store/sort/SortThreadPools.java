/*
 * Runs sort tasks on one shared cached thread pool, sized from AlgoConfiguration when the class
 * loads.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.concurrent.ExecutorService;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.util.concurrent.AlgoExecutors;
import kd.bos.thread.ThreadLifeCycleManager;

public class SortThreadPools {
    
    private static int coreThreads = AlgoConfiguration.SORT_THREADPOOL_CORESIZE.getInt();
    private static int maxThreads = AlgoConfiguration.SORT_THREADPOOL_MAXSIZE.getInt();
    private static ExecutorService pools = AlgoExecutors.newCachedThreadPool(coreThreads,
            maxThreads,"Sort");
    
    public static void execute(Runnable r) {
        // The wrap flag is read on every call, so turning it on takes effect without rebuilding
        // the pool.
        if (AlgoConfiguration.SORT_RUNNABLE_WRAP.getBoolean()) {
            r = ThreadLifeCycleManager.wrapRunnable(r);
        }
        pools.execute(r);
    }
}
