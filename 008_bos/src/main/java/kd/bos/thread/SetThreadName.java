/*
 * Rewrites the current thread's name while it does one piece of work. start saves the original
 * name in a ThreadLocal, setTraceId may run any number of times, and end restores the saved name
 * and removes it. convertDubboToRpcServer only renames the prefix.
 */
package kd.bos.thread;

/**
 * Puts the trace id of the running work into the thread name, and gives the name back when the
 * work ends, so a thread dump shows which request a thread serves.
 */
public class SetThreadName {

	private static final String TIME_SEP = "/time:";
	private static final String TRACE_SEP = "/traceId:";
	private static final String DUBBO_PREFIX = "DubboServerHandler";
	private static final String RPC_PREFIX = "RpcServer";

	private static final ThreadLocal<String> originName = new ThreadLocal<>();

	/**
	 * Remembers the current name; end() restores it.
	 */
	public static void start() {
		// end restores a name only if start saved one first. Without start, end leaves the name as
		// it is.
		originName.set(Thread.currentThread().getName());
	}

	public static void end() {
		String name = originName.get();
		if (name != null) {
			Thread.currentThread().setName(name);
			originName.remove();
		}
	}

	/**
	 * Replaces the start time and trace id part of the name (name/time:epoch-ms/traceId:id,
	 * as the thread dump reads it); the base name stays.
	 */
	public static void setTraceId(String traceId) {
		Thread t = Thread.currentThread();
		// Example: "worker-3" becomes "worker-3/time:<ms>/traceId:t1". A second call cuts the name
		// at "/time:", so it replaces the suffix instead of appending a new one.
		t.setName(baseName(t.getName()) + TIME_SEP + System.currentTimeMillis() + TRACE_SEP + traceId);
	}

	/**
	 * A Dubbo provider thread is shown as an RpcServer thread.
	 */
	public static void convertDubboToRpcServer() {
		Thread t = Thread.currentThread();
		String name = t.getName();
		if (name.startsWith(DUBBO_PREFIX)) {
			// "DubboServerHandler-x" becomes "RpcServer-x". Names with any other start are left
			// unchanged.
			t.setName(RPC_PREFIX + name.substring(DUBBO_PREFIX.length()));
		}
	}

	private static String baseName(String name) {
		// The base name is everything before the first "/time:", or the whole name when there is
		// none.
		int i = name.indexOf(TIME_SEP);
		return i < 0 ? name : name.substring(0, i);
	}
}
