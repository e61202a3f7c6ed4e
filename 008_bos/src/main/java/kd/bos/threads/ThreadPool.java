/*
 * The task submission contract. Implementations supply execute, and the defaults build on it: they
 * copy the caller's request context into the task, or they wrap a Callable as a FutureTask.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;

/**
 * 平台线程池: 任务在受管线程中运行(线程生命周期的 start/end 之间)
 */
public interface ThreadPool {

	void execute(Runnable command);

	/**
	 * 同 {@link #execute}, 任务带上调用线程请求上下文的副本
	 */
	default void executeIncludeRequestContext(Runnable command) {
		// The context is read on the submitting thread at submit time, and a copy is installed on
		// the worker before the task runs.
		RequestContext rc = RequestContext.get();
		execute(() -> {
			RequestContext.copyAndSet(rc);
			command.run();
		});
	}

	/**
	 * 提交有返回值的任务, 返回其 Future
	 */
	default <T> Future<T> submit(Callable<T> task) {
		// A FutureTask is itself a Runnable. Its result or exception comes out through Future.get.
		FutureTask<T> future = new FutureTask<>(task);
		execute(future);
		return future;
	}
}
