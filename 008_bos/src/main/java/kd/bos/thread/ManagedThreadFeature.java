/*
 * Keeps a per-thread nesting depth for ThreadLifeCycleManager scopes. enter and exit move the
 * depth, and isManaged reads it. When the trace property is on, the outermost exit also saves the
 * calling stack, which the next getAndRemoveManagedThreadTrace hands out once.
 */
package kd.bos.thread;

/**
 * Tells whether the current thread runs inside a ThreadLifeCycleManager start/end scope (a managed
 * thread, whose thread locals are cleared at end). ThreadLifeCycleManager.start() calls enter(),
 * end() calls exit().
 */
public class ManagedThreadFeature {

	/**
	 * A one-element array per thread lets the depth change in place, without setting a new boxed
	 * value each time.
	 */
	private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	private static final ThreadLocal<String> trace = new ThreadLocal<>();

	static void enter() {
		depth.get()[0]++;
	}

	static void exit() {
		int[] d = depth.get();
		// The depth floors at zero, so an unmatched exit cannot make a later enter leave the depth
		// at zero.
		if (d[0] > 0) {
			d[0]--;
		}
		if (d[0] == 0 && isTraceManagedThreadFeatureEnabled()) {
			StringBuilder sb = new StringBuilder("managed scope ended at:");
			// The stack is built only for the exit that returns the depth to zero, and only when
			// the system property bos.traceManagedThreadFeature is true.
			for (StackTraceElement e : new Throwable().getStackTrace()) {
				sb.append("\n\tat ").append(e);
			}
			trace.set(sb.toString());
		}
	}

	public static boolean isManaged() {
		return depth.get()[0] > 0;
	}

	public static boolean isTraceManagedThreadFeatureEnabled() {
		return Boolean.getBoolean("bos.traceManagedThreadFeature");
	}

	public static String getAndRemoveManagedThreadTrace() {
		String s = trace.get();
		trace.remove();
		return s == null ? "" : s;
	}
}
