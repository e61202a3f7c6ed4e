/*
 * Keeps per-thread markers of which debug session a thread serves and in which role;
 * DebugManager's worker threads set them once, and runAt reads them to spot calls that are already
 * on the right thread.
 */
package kd.bos.script;

import kd.bos.script.debug.DebugThreadType;

/**
 * The debug session that the current thread serves, and as which of the session's threads.
 */
public class ScriptExecutorFactory {

	private static final ThreadLocal<String> threadDebugId = new ThreadLocal<>();
	private static final ThreadLocal<DebugThreadType> debugThreadType = new ThreadLocal<>();

	public static void setupThreadDebug(String debugTarget, DebugThreadType threadType) {
		threadDebugId.set(debugTarget);
		debugThreadType.set(threadType);
	}

	public static void clearThreadDebug(String debugTarget) {
		threadDebugId.remove();
		debugThreadType.remove();
	}

	/**
	 * null when the thread serves no debug session
	 */
	public static String getThreadDebugId() {
		return threadDebugId.get();
	}

	/**
	 * Returns null on a thread that was never set up.
	 */
	public static DebugThreadType getDebugThreadType() {
		return debugThreadType.get();
	}
}
