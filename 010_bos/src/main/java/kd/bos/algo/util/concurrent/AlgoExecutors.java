/*
 * Builds thread pools whose threads are daemons and carry the pool name with a running number.
 */
package kd.bos.algo.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools of the engine, with daemon threads named "algo-&lt;name&gt;-n".
 */
public final class AlgoExecutors {

    private AlgoExecutors() {
    }

    private static ThreadFactory factory(String name) {
        // The counter is per factory, so numbering starts at 1 in every pool.
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, "algo-" + name + "-" + n.incrementAndGet());
            // Daemon threads do not keep the JVM alive when other threads end.
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Grows from coreSize up to maxSize threads; a task that finds all busy runs in the caller.
     */
    public static ExecutorService newCachedThreadPool(int coreSize, int maxSize, String name) {
        // A SynchronousQueue holds no tasks, so each task goes straight to a thread. Once maxSize
        // threads are busy, CallerRunsPolicy runs the task in the submitting thread instead of
        // rejecting it. Threads above coreSize end after 60 seconds idle. maxSize is raised to
        // coreSize, because ThreadPoolExecutor throws when max is below core.
        return new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), factory(name), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public static ExecutorService newFixedThreadPool(int size, String name) {
        // The queue is unbounded, so extra tasks wait instead of being rejected.
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), factory(name));
    }
}
