package kd.bos.threads;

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
		RequestContext rc = RequestContext.get();
		execute(() -> {
			RequestContext.copyAndSet(rc);
			command.run();
		});
	}
}
