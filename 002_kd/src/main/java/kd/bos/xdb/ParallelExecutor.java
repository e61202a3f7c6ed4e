/*
 * Runs database tasks either inline or on a shared daemon thread pool, depending on the
 * parallel-execute setting. When run inline, the result or any throwable is wrapped in an
 * already-completed Future, so callers use one code path either way. When pooled, the caller's
 * trace id is carried into the worker, and thread naming and thread locals are reset after each
 * task. setupParallelThreadContext and clearParallelThreadContext bracket work on a parallel
 * thread: setup counts the query in the performance metric, stores a start time in a thread local
 * and calls the context's setup hook, and clear calls the clear hook and logs progress and elapsed
 * time.
 */
package kd.bos.xdb;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.thread.SetThreadName;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * 基于多线程的并行执行器，将主线程的traceId带到子线程。
 */
public class ParallelExecutor implements XDBLogable {

	/**
	 * Every pool thread joins one thread group named after this class and is built as a
	 * ParallelThread.
	 */
	private static final ThreadFactory tf = new ThreadFactory() {
		private final ThreadGroup g = new ThreadGroup(ParallelExecutor.class.getSimpleName());

		@Override
		public Thread newThread(Runnable r) {
			return new ParallelThread(g, r);
		}
	};

	/**
	 * The core size is the processor count and the maximum is unbounded. With a SynchronousQueue,
	 * any task submitted while no thread is idle starts a new thread instead of waiting, and
	 * threads beyond the core die after 60 idle seconds.
	 */
	private static final ExecutorService es = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
			Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), tf);

	/**
	 * 提交一个任务执行，启用并行时在子线程异步执行，否则在当前线程执行
	 */
	public static <V> Future<V> submit(Callable<V> callable) {
		// The setting is read on each call, so switching it changes the behavior of later
		// submissions without a restart.
		if (!XDBConfig.get().isEnableParallelExecute()) {
			// 主线程执行
			Object value;
			try {
				value = callable.call();
			} catch (Throwable e) {
				value = e;
			}
			// 封装为Future
			final Object ret = value;
			// The returned Future is already done and cannot be cancelled, and get either returns
			// the stored value or wraps a stored throwable in ExecutionException.
			return new Future<V>() {

				@Override
				public boolean cancel(boolean bln) {
					return false;
				}

				@Override
				public boolean isCancelled() {
					return false;
				}

				@Override
				public boolean isDone() {
					return true;
				}

				@SuppressWarnings("unchecked")
				@Override
				public V get() throws InterruptedException, ExecutionException {
					if (ret instanceof Throwable) {
						throw new ExecutionException((Throwable) ret);
					}
					return (V) ret;
				}

				@Override
				public V get(long l, TimeUnit tu) throws InterruptedException, ExecutionException, TimeoutException {
					// The timeout is ignored because the work has already finished.
					return get();
				}
			};
		} else {
			// 子线程执行
			final String traceId = TraceIdUtil.getCurrentTraceIdString();
			return es.submit(() -> {
				try {
					SetThreadName.start();
					if (StringUtils.isNotEmpty(traceId)) {
						// An empty trace id leaves the worker's trace id untouched.
						TraceIdUtil.setCurrentTraceId(traceId);
					}
					return callable.call();
				} finally {
					// Runs even when the task throws, so a pooled thread does not carry this
					// task's name or thread locals into the next task.
					SetThreadName.end();

					// 释放当前子线程中的线程变量
					ThreadLocals.release();
				}
			});
		}
	}

	public static class ParallelThread extends Thread {
		private static AtomicInteger seq = new AtomicInteger();

		public ParallelThread(ThreadGroup g, Runnable r) {
			super(g, r);
			// seq starts at 0 and is incremented first, so thread names count from
			// XDB-ParallelThread-1 upward.
			setName("XDB-" + ParallelThread.class.getSimpleName() + '-' + seq.incrementAndGet());
			// Daemon threads do not keep the JVM alive after other threads finish.
			setDaemon(true);
		}
	}

	/**
	 * Set by setupParallelThreadContext and read by clearParallelThreadContext; both must run on
	 * the same thread, in that order, for the elapsed time to be found.
	 */
	private static final ThreadLocal<Long> parallelTimestampTH = new ThreadLocal<>();

	public static void setupParallelThreadContext(ParallelTag tag, ParallelExecuteContext pec,
			MetricsCollector mc) {
		// mc must be non-null. The metric may be shared by concurrent parallel threads, so the
		// read-and-increment is done under the metric's own lock.
		if (mc.isPerformanceMetricEnabled()) {
			PerformanceMetric pm = mc.performanceMetric();
			synchronized (pm) {
				pm.setParallelQuery(pm.getParallelQuery() + 1);
			}
		}
		parallelTimestampTH.set(System.currentTimeMillis());
		if (pec != null) {
			pec.setup();
		}
		if (log.isInfoEnabled()) {
			log.info(Thread.currentThread() + tag.toString() + "开始执行..." + "并行数:"
					+ XDBConfig.get().getSingleParallelSize());
		}
	}

	public static void clearParallelThreadContext(ParallelTag tag) {
		ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
		clearParallelThreadContext(tag, pec);
	}

	/**
	 * 清除并行线程上下文资源引用
	 */
	public static void clearParallelThreadContext(ParallelTag tag, ParallelExecuteContext pec) {
		// A null context is skipped here and in setup.
		if (pec != null) {
			pec.clear();
		}
		if (log.isInfoEnabled()) {
			// completeAndGetPercent is called only in this info-enabled branch, so the shared
			// completion count advances only while info logging is on.
			String percent = tag.completeAndGetPercent();
			long ts = System.currentTimeMillis() - parallelTimestampTH.get();
			String appendMsg = Thread.currentThread() + tag.toString()
					+ BosRes.get("bos-xdb", "ParallelExecutor_0", "执行完毕", new Object[0]) + percent;
			// When the tag carries SQL info, the timing goes to the sharding log; otherwise it is
			// logged as plain elapsed milliseconds.
			if (tag.getSqlInfo() != null) {
				XDBLog.logSharding(tag.getSqlInfo(), false, appendMsg, ts);
			} else {
				log.info(appendMsg + ", 用时" + ts + "ms.");
			}
		}
	}
}
