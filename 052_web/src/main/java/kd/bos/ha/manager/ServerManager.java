package kd.bos.ha.manager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This node's stop state and the number of requests that KDCommonFilter is running.
 */
public class ServerManager {

	private static final ServerManager manager = new ServerManager();

	private final AtomicInteger activeCount = new AtomicInteger();

	private volatile boolean stopByMonitor;

	public static ServerManager getManager() {
		return manager;
	}

	public boolean isStopByMonitor() {
		return stopByMonitor;
	}

	public int getActiveCount() {
		return activeCount.get();
	}

	public AtomicInteger activeCounter() {
		return activeCount;
	}
}
