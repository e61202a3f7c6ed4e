package kd.bos.xdb.util;

import java.util.concurrent.Callable;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.xdb.eventbus.RequestContextInfo;

/**
 * Wraps tasks so they run with the request context of the thread that wrapped them.
 */
public final class Threads {
	
	public static Runnable wrapRunnable(Runnable r) {
		// The context is captured now, on the submitting thread. It is installed on the executing
		// thread before the task runs.
		RequestContextInfo rc = RequestContextInfo.get();
		return ThreadLifeCycleManager.wrapRunnable(() -> {
			rc.setupThreadRequestContext();
			r.run();
		});
	}
	
	public static <T> Callable<T> wrapCallable(Callable<T> c) {
		RequestContextInfo rc = RequestContextInfo.get();
		return ThreadLifeCycleManager.wrapCallable(() -> {
			rc.setupThreadRequestContext();
			return c.call();
		});
	}
	
}
