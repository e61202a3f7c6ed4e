/*
 * Frames one request or task on a thread. start raises the managed depth and then notifies
 * listeners in ascending order. end notifies them in the same order, then always lowers the depth
 * and resets the context, the ThreadLocals and the ThreadTruck. The wrap methods put this
 * start/end pair around Runnables, Callables and every task an executor runs.
 */
package kd.bos.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;

/**
 * 线程生命周期: 一次请求或任务开始时调 {@link #start()}, 结束时调 {@link #end()};
 * end 通知监听者后清掉本线程的请求上下文、线程变量和 ThreadTruck。
 */
public class ThreadLifeCycleManager {

	/**
	 * Sorted by ascending order and guarded by the class lock.
	 */
	private static final List<Listener> listeners = new ArrayList<>();

	private static final class Listener {
		final ThreadLifeCycleListener listener;
		final int order;

		Listener(ThreadLifeCycleListener listener, int order) {
			this.listener = listener;
			this.order = order;
		}
	}

	/**
	 * @param order 小的先通知
	 */
	public static synchronized void addListener(ThreadLifeCycleListener listener, int order) {
		int i = 0;
		// The new entry goes after every entry with an equal or smaller order, so equal orders
		// keep registration order. With orders [0,5,5], adding 5 inserts at index 3.
		while (i < listeners.size() && listeners.get(i).order <= order) {
			i++;
		}
		listeners.add(i, new Listener(listener, order));
	}

	private static synchronized List<Listener> snapshot() {
		// Callers iterate over a copy outside the lock, so a listener can register others while
		// being notified.
		return new ArrayList<>(listeners);
	}

	public static void start() {
		// enter comes before the listeners, so a listener already sees isManaged() true.
		ManagedThreadFeature.enter();
		for (Listener l : snapshot()) {
			l.listener.start();
		}
	}

	public static void end() {
		// If a listener throws, the listeners after it are skipped, but the clean-up in finally
		// still runs and the exception propagates.
		try {
			for (Listener l : snapshot()) {
				l.listener.end();
			}
		} finally {
			ManagedThreadFeature.exit();
			// The reset keeps a pooled thread from carrying this request's context and values into
			// its next task.
			RequestContext.set(null);
			ThreadLocals.release();
			ThreadTruck.clear();
		}
	}

	public static Runnable wrapRunnable(Runnable r) {
		return () -> {
			// start sits outside the try, so a failing start skips end.
			start();
			try {
				r.run();
			} finally {
				end();
			}
		};
	}

	public static <T> Callable<T> wrapCallable(Callable<T> c) {
		return () -> {
			start();
			try {
				return c.call();
			} finally {
				end();
			}
		};
	}

	/**
	 * 提交到返回的线程池的每个任务都在 start/end 之间运行
	 */
	public static ExecutorService wrapExecutorService(ExecutorService es) {
		// Only execute is overridden. submit and the invoke methods of AbstractExecutorService all
		// go through execute, so they are wrapped too. shutdownNow returns the delegate's queued
		// tasks in their wrapped form.
		return new AbstractExecutorService() {
			@Override
			public void execute(Runnable command) {
				es.execute(wrapRunnable(command));
			}

			@Override
			public void shutdown() {
				es.shutdown();
			}

			@Override
			public List<Runnable> shutdownNow() {
				return es.shutdownNow();
			}

			@Override
			public boolean isShutdown() {
				return es.isShutdown();
			}

			@Override
			public boolean isTerminated() {
				return es.isTerminated();
			}

			@Override
			public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
				return es.awaitTermination(timeout, unit);
			}
		};
	}
}
