/*
 * Runs debug calls on per-session single-thread executors, keyed by session id and thread type,
 * created on demand and kept in a static map. Each worker thread tags itself through
 * ScriptExecutorFactory before taking tasks, which lets runAt run a call inline when it already
 * comes from the target thread.
 */
package kd.bos.script.debug;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ScriptExecutorFactory;

/**
 * Each debug session has a main thread and a cmd thread, started at the session's first call of
 * that type. A call runs on its session's thread, after the calls before it; the caller waits for
 * its result or exception.
 */
public class DebugManager {

	private static final Log log = LogFactory.getLog(DebugManager.class);

	private static final Map<String, ExecutorService> threads = new ConcurrentHashMap<>();

	public static <T> T runAtDebugCmdThread(String threadId, Callable<T> threadRun, Supplier<String> fnSupplier) throws Exception {
		return runAt(threadId, DebugThreadType.cmd, threadRun, fnSupplier);
	}

	public static <T> T runAtDebugMainThread(String threadId, Callable<T> threadRun, Supplier<String> fnSupplier) throws Exception {
		return runAt(threadId, DebugThreadType.main, threadRun, fnSupplier);
	}

	private static <T> T runAt(String debugId, DebugThreadType type, Callable<T> threadRun, Supplier<String> fnSupplier) throws Exception {
		// a call made on the session's thread itself runs there at once
		if (debugId.equals(ScriptExecutorFactory.getThreadDebugId()) && type == ScriptExecutorFactory.getDebugThreadType()) {
			// Submitting here and waiting on get would never finish, as the only worker thread is
			// this one.
			return threadRun.call();
		}
		// Example: session t1 with type main uses key t1/main and a daemon thread named
		// debug-main-t1.
		ExecutorService thread = threads.computeIfAbsent(debugId + "/" + type, k -> Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(() -> {
				ScriptExecutorFactory.setupThreadDebug(debugId, type);
				r.run();
			}, "debug-" + type + "-" + debugId);
			t.setDaemon(true);
			return t;
		}));
		try {
			return thread.submit(() -> {
				// The supplier is called only when info logging is on, so building the message
				// costs nothing otherwise.
				if (log.isInfoEnabled()) {
					log.info("[" + debugId + "] " + type + ": " + fnSupplier.get());
				}
				return threadRun.call();
			}).get();
		} catch (ExecutionException e) {
			// Unwraps the task's failure so the caller sees the original Error or exception rather
			// than ExecutionException.
			Throwable t = e.getCause();
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw (Exception) t;
		}
	}
}
