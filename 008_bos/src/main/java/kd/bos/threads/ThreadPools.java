/*
 * Builds platform pools. Each one is a ThreadPoolExecutor with daemon threads named after the
 * pool, wrapped by ThreadLifeCycleManager so every task runs between start and end. The ThreadPool
 * forms expose only execute, through a method reference. One-off work gets its own managed daemon
 * thread.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 平台线程池工厂: 线程以池名命名, 任务都经 {@link ThreadLifeCycleManager} 包装
 */
public class ThreadPools {

	/**
	 * Shared by every executeOnce call, whatever the name.
	 */
	private static final AtomicInteger onceSeq = new AtomicInteger();

	private ThreadPools() {
	}

	public static ThreadPool newFixedThreadPool(String name, int size) {
		// A fixed number of threads on an unbounded queue, so tasks beyond size wait instead of
		// being rejected.
		ExecutorService es = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(), namedFactory(name));
		ExecutorService managed = ThreadLifeCycleManager.wrapExecutorService(es);
		return managed::execute;
	}

	/**
	 * 按需建线程的线程池: 至多 maxSize 个线程, 空闲 60 秒的线程(核心线程也)退出
	 */
	public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
		// Both core and max are set to the larger argument. With an unbounded queue, threads
		// beyond core would never be created, so the pool grows straight to that number. Example:
		// coreSize 4 and maxSize 10 give up to 10 threads.
		ThreadPoolExecutor es = new ThreadPoolExecutor(Math.max(coreSize, maxSize), Math.max(coreSize, maxSize), 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), namedFactory(name));
		// Lets even core threads exit after 60 idle seconds, so an idle pool shrinks to zero.
		es.allowCoreThreadTimeOut(true);
		return ThreadLifeCycleManager.wrapExecutorService(es);
	}

	/**
	 * 同 {@link #newCachedExecutorService}, maxSize 为 null 时取 coreSize
	 */
	public static ThreadPool newCachedThreadPool(String name, int coreSize, Integer maxSize) {
		// A null maxSize becomes coreSize.
		ExecutorService es = newCachedExecutorService(name, coreSize, maxSize == null ? coreSize : maxSize);
		return es::execute;
	}

	/**
	 * 在一个新的受管线程中运行一次
	 */
	public static void executeOnce(String name, Runnable runnable) {
		// Example: calls named "sync" and then "load" produce threads "sync-1" and "load-2",
		// because they share one counter.
		Thread t = new Thread(ThreadLifeCycleManager.wrapRunnable(runnable),
				name + "-" + onceSeq.incrementAndGet());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * 同 {@link #executeOnce}, 新线程带上调用线程请求上下文的副本
	 */
	public static void executeOnceIncludeRequestContext(String name, Runnable runnable) {
		RequestContext rc = RequestContext.get();
		executeOnce(name, () -> {
			RequestContext.copyAndSet(rc);
			runnable.run();
		});
	}

	private static ThreadFactory namedFactory(String name) {
		// A separate counter per pool, giving names such as "name-1", "name-2".
		AtomicInteger seq = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
