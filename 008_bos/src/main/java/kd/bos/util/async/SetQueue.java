package kd.bos.util.async;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A FIFO queue that holds each element at most once: a task offered again while it still waits
 * is not queued twice. Consumers poll it in a loop.
 */
public class SetQueue<T> {

	private static final long POLL_WAIT_MILLIS = 1000L;

	private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
	private final Set<T> queued = ConcurrentHashMap.newKeySet();

	/**
	 * @return false when the element is already waiting
	 */
	public boolean putIfAbsent(T e) {
		if (queued.add(e)) {
			queue.offer(e);
			return true;
		}
		return false;
	}

	/**
	 * Waits up to a second for an element.
	 *
	 * @return the head, or null when none came
	 */
	public T poll() {
		try {
			T e = queue.poll(POLL_WAIT_MILLIS, TimeUnit.MILLISECONDS);
			if (e != null) {
				queued.remove(e);
			}
			return e;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public int size() {
		return queue.size();
	}
}
