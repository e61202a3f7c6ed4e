/*
 * Subclasses supply doTest and judge health from the helpers below. The helpers read state that
 * touch's tasks update on pool threads.
 */
package kd.bos.monitor.testspeed.serviceindicator;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.threads.ThreadPools;

/**
 * An indicator that times a probe: each touch runs doTest once on a pool thread. count is the number
 * of probes not finished yet; the times of the last five that finished, and the exception of the
 * last one (cleared by the next success), make the health.
 */
public abstract class AbstractIndicator implements Indicator {

	private static final int KEEP = 5;

	protected final AtomicInteger count = new AtomicInteger();
	private final Deque<Long> times = new ConcurrentLinkedDeque<>();
	private volatile Exception testException;
	private volatile boolean error;

	public abstract void doTest();

	@Override
	public void touch() {
		// Raised before submitting, so a probe that is still queued counts as unfinished.
		count.incrementAndGet();
		ThreadPools.executeOnce("indicator-" + getName(), () -> {
			long start = System.currentTimeMillis();
			try {
				doTest();
				// Only successes add a time; a failed probe leaves the kept times unchanged.
				times.addLast(System.currentTimeMillis() - start);
				// Drops the oldest once a sixth time arrives.
				if (times.size() > KEEP) {
					times.pollFirst();
				}
				testException = null;
				error = false;
			} catch (Exception e) {
				testException = e;
				// The subclass's checkException decides whether this failure sets error.
				error = checkException(e);
			} finally {
				// Runs in finally, so the count falls also when doTest fails.
				count.decrementAndGet();
			}
		});
	}

	/**
	 * Whether the probe's exception makes the node ERROR rather than OVERLOAD; every one does unless
	 * overridden.
	 */
	protected boolean checkException(Exception ex) {
		return true;
	}

	protected Exception getTestException() {
		return testException;
	}

	protected boolean isError() {
		return error;
	}

	protected int getAvgMs() {
		// The average of the kept times, 0 when there are none; [3, 1200, 1500] gives 901.
		return (int) times.stream().mapToLong(Long::longValue).average().orElse(0);
	}

	protected int getOverTimeCount(int ms) {
		// Counts times strictly above ms; with 1000 on [3, 1200, 1500] it gives 2.
		return (int) times.stream().filter(t -> t > ms).count();
	}

	/**
	 * The kept probe times, oldest first, e.g. "[3, 1200, 1500]".
	 */
	protected String getTestTime() {
		return times.toString();
	}

	@Override
	public boolean canResponse() {
		// False only at ERROR; OVERLOAD still answers.
		return getHealthLevel() != HealthLevel.ERROR;
	}
}
