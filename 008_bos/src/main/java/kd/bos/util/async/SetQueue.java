/*
 * Pairs a lock-free FIFO queue with a concurrent set of the elements now waiting. Both are changed
 * together under the set's monitor, so an element is in the set exactly while it is in the queue.
 */
package kd.bos.util.async;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * A FIFO queue that holds each element at most once: a task offered again while it still waits
 * is not queued twice. Consumers poll it in a loop.
 */
public class SetQueue<T> {

	/**
	 * An empty poll pauses this long, so consumers that loop on poll do not spin. The callers offer
	 * a task before adding its work, so a consumer woken at once by the offer would find no work.
	 */
	private static final long EMPTY_PAUSE_MILLIS = 100L;

	private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();
	private final Set<T> queued = ConcurrentHashMap.newKeySet();

	/**
	 * @return false when the element is already waiting
	 */
	public boolean putIfAbsent(T e) {
		// Testing the set and offering under one lock keeps a concurrent poll from taking the
		// element between the two steps. add(null) on this key set throws NullPointerException.
		synchronized (queued) {
			if (queued.add(e)) {
				queue.offer(e);
				return true;
			}
			return false;
		}
	}

	/**
	 * @return the head, or null (after a short pause) when the queue is empty
	 */
	public T poll() {
		T e;
		synchronized (queued) {
			e = queue.poll();
			if (e != null) {
				// Removing the element from the set as soon as it is taken lets the same element
				// be queued again while a consumer is still working on it.
				queued.remove(e);
			}
		}
		if (e != null) {
			return e;
		}
		try {
			TimeUnit.MILLISECONDS.sleep(EMPTY_PAUSE_MILLIS);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/**
	 * Reads the queue without the lock, so the count can be stale under concurrent use.
	 */
	public int size() {
		return queue.size();
	}
}
