/*
 * Tracks, per thread, when the outermost managed scope began. It does this in a shared map that
 * start adds to and end removes from, and longRunningCount scans the map.
 */
package kd.bos.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tasks running now on threads that ThreadLifeCycleManager manages (pool tasks, requests), with
 * the time each began. It listens to ThreadLifeCycleManager from the first use of this class on.
 */
public class RunningThreadManage implements ThreadLifeCycleListener {

	private static final Map<Thread, Long> running = new ConcurrentHashMap<>();

	private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	static {
		// Registered with order 0 when the class loads. Before the class is first used, no starts
		// are recorded.
		ThreadLifeCycleManager.addListener(new RunningThreadManage(), 0);
	}

	@Override
	public void start() {
		// Only the outermost start stores a time, so nested scopes keep the first start time.
		// Deeper starts only raise the depth.
		if (depth.get()[0]++ == 0) {
			running.put(Thread.currentThread(), System.currentTimeMillis());
		}
	}

	@Override
	public void end() {
		int[] d = depth.get();
		// An end at depth 1, or an unmatched end at 0, resets the depth and removes the thread.
		// Deeper ends only step the depth down.
		if (d[0] <= 1) {
			d[0] = 0;
			running.remove(Thread.currentThread());
		} else {
			d[0]--;
		}
	}

	/**
	 * @return how many tasks have been running for more than the given seconds
	 */
	public static int longRunningCount(int seconds) {
		// The 1000L keeps the product a long. Example: seconds=30 at now=100000 ms gives
		// since=70000, and only threads that started before 70000 are counted.
		long since = System.currentTimeMillis() - seconds * 1000L;
		int count = 0;
		for (long start : running.values()) {
			if (start < since) {
				count++;
			}
		}
		return count;
	}
}
