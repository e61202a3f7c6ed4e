/*
 * Keeps one ThreadPoolExecutor per pool name on this node, reports their sizes and counters, and
 * resizes them at run time within the threshold fields. Each pool is built on first request by
 * name and pairs its executor with a resizable queue and a rejection counter. A change is
 * validated first, then applied under the pool's lock.
 */
package kd.bos.unifiedthreadpool.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.instance.Instance;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;

/**
 * The node's unified thread pools by name, and the limits a change of one may not pass: the
 * most threads, the most overflow threads and the longest queue (the console's
 * priority.threadpool.* settings).
 */
public class ThreadPoolStrategyImpl {

	/**
	 * The limits are public and volatile so settings code can change them while other threads
	 * validate; a new limit affects only later changes, not pools already sized.
	 */
	public static volatile int THREAD_MAX_THRESHOLD = 1000;
	public static volatile int THREAD_OVERFLOW_THRESHOLD = 50;
	public static volatile int THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = 1000;

	/**
	 * computeIfAbsent creates atomically, so two callers asking for the same new name share one
	 * pool.
	 */
	private static final Map<String, Pool> POOLS = new ConcurrentHashMap<>();

	private ThreadPoolStrategyImpl() {
	}

	/**
	 * The pool of this name, made with these sizes the first time.
	 */
	public static ThreadPoolExecutor getOrCreate(String poolName, int maxSize, int overflowSize, int queueSize) {
		// Later calls with other sizes get the existing pool unchanged; only setThreadPool resizes
		// it.
		return POOLS.computeIfAbsent(poolName, n -> new Pool(n, maxSize, overflowSize, queueSize)).executor;
	}

	public static List<ThreadPoolInfo> getThreadPoolInfos(String ipPort) {
		List<ThreadPoolInfo> list = new ArrayList<>(POOLS.size());
		for (Pool pool : POOLS.values()) {
			ThreadPoolExecutor e = pool.executor;
			ThreadPoolInfo info = new ThreadPoolInfo();
			info.setPoolName(pool.name);
			info.setCloudId(Instance.getClusterName());
			info.setAppName(Instance.getAppName());
			info.setInstanceId(Instance.getInstanceId());
			info.setIpPort(ipPort);
			info.setMaxSize(e.getCorePoolSize());
			// The executor's maximum includes the core threads, so overflow is the difference; for
			// example, core 8 and maximum 10 report overflowSize 2.
			info.setOverflowSize(e.getMaximumPoolSize() - e.getCorePoolSize());
			info.setQueueSize(pool.queue.capacity);
			info.setActiveCount(e.getActiveCount());
			info.setPoolSize(e.getPoolSize());
			info.setQueueLength(pool.queue.size());
			info.setCompletedTaskCount(e.getCompletedTaskCount());
			info.setRejectedCount(pool.rejected.get());
			list.add(info);
		}
		list.sort((a, b) -> a.getPoolName().compareTo(b.getPoolName()));
		return list;
	}

	/**
	 * Applies the sizes of info to its pool; answers "" when done, else why not.
	 */
	public static String setThreadPool(ThreadPoolInfo info) {
		Pool pool = info == null ? null : POOLS.get(info.getPoolName());
		if (pool == null) {
			return "no thread pool " + (info == null ? null : info.getPoolName());
		}
		if (info.getMaxSize() < 1 || info.getMaxSize() > THREAD_MAX_THRESHOLD) {
			return "maxSize must be 1.." + THREAD_MAX_THRESHOLD;
		}
		if (info.getOverflowSize() < 0 || info.getOverflowSize() > THREAD_OVERFLOW_THRESHOLD) {
			return "overflowSize must be 0.." + THREAD_OVERFLOW_THRESHOLD;
		}
		if (info.getQueueSize() < 0 || info.getQueueSize() > THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD) {
			return "queueSize must be 0.." + THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD;
		}
		synchronized (pool) {
			ThreadPoolExecutor e = pool.executor;
			int max = info.getMaxSize() + info.getOverflowSize();
			// The executor refuses a core size above its maximum. When growing, the maximum is
			// raised first; when shrinking, the core is lowered first. For example, going from 8+2
			// to 4+1 sets core 4 before maximum 5.
			if (max >= e.getMaximumPoolSize()) {
				e.setMaximumPoolSize(max);
				e.setCorePoolSize(info.getMaxSize());
			} else {
				e.setCorePoolSize(info.getMaxSize());
				e.setMaximumPoolSize(max);
			}
			// Lowering the capacity drops no queued task; it only refuses new offers until the
			// queue drains below the new limit.
			pool.queue.capacity = info.getQueueSize();
		}
		return "";
	}

	private static final class Pool {
		final String name;
		final BoundedQueue queue;
		final ThreadPoolExecutor executor;
		final AtomicLong rejected = new AtomicLong();

		Pool(String name, int maxSize, int overflowSize, int queueSize) {
			this.name = name;
			this.queue = new BoundedQueue(queueSize);
			AtomicInteger seq = new AtomicInteger();
			// Threads are named after the pool with a running number (pool orders gives orders-1,
			// orders-2) and are daemons, so they do not keep the JVM alive.
			ThreadFactory factory = r -> {
				Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
				t.setDaemon(true);
				return t;
			};
			// The rejection is counted for getThreadPoolInfos before the throw, so the submitting
			// caller still gets RejectedExecutionException.
			RejectedExecutionHandler reject = (r, e) -> {
				rejected.incrementAndGet();
				throw new java.util.concurrent.RejectedExecutionException("thread pool " + name + " is full");
			};
			// Threads beyond the core size end after 60 seconds idle.
			this.executor = new ThreadPoolExecutor(maxSize, maxSize + overflowSize, 60, TimeUnit.SECONDS, queue, factory, reject);
		}
	}

	/**
	 * A queue whose capacity can change while it is in use.
	 */
	private static final class BoundedQueue extends LinkedBlockingQueue<Runnable> {
		private static final long serialVersionUID = 1L;
		volatile int capacity;

		BoundedQueue(int capacity) {
			this.capacity = capacity;
		}

		@Override
		public boolean offer(Runnable r) {
			// The lock makes the size check and the insert one step, so concurrent offers cannot
			// together exceed the capacity.
			synchronized (this) {
				return size() < capacity && super.offer(r);
			}
		}
	}
}
