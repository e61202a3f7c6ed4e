/*
 * Keeps one shared instance that counts the running requests and records whether the monitor began
 * a stop. activeCounter hands out the counter itself, so callers change it around each request,
 * and GracefulStopServer reads it while waiting.
 */
package kd.bos.ha.manager;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.framework.lifecycle.LifecycleManager;
import kd.bos.instance.Instance;

import stubs.host.ContainerHost;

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

	/**
	 * The monitor's graceful restart of this node: does the graceful part of the shutdown hook
	 * here, so that the hook skips it. Waits for the running requests (0: not at all, negative:
	 * until none runs, else at most waitTime seconds), stops the services, then hands the restart
	 * of the JVM to the container host (a stand-in, see README).
	 */
	public void GracefulStopServer(int waitTime) {
		stopByMonitor = true;
		long startTime = System.currentTimeMillis();
		// Example: with waitTime 5 and requests still running, the loop sleeps in 100 ms steps
		// until the count reaches 0 or about 5 seconds pass.
		while (activeCount.get() != 0 && waitTime != 0
				&& (waitTime < 0 || System.currentTimeMillis() - startTime <= waitTime * 1000L)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting, so the stop still goes ahead.
				Thread.currentThread().interrupt();
				break;
			}
		}
		LifecycleManager.stop();
		ContainerHost.restart(Instance.getInstanceId());
	}
}
