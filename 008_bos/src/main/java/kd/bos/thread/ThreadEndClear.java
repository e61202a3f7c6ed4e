/*
 * Runs registered clean-up callbacks in the background. A daemon thread started at class load
 * calls clear every minute. clear gathers the ids of live threads and passes that one set to each
 * listener, which keeps only the entries whose id is present.
 */
package kd.bos.thread;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches keyed by thread id register here. Once a minute a daemon thread hands every listener the
 * ids of the threads still alive, so entries of ended threads can be dropped.
 */
public class ThreadEndClear {

	private static final Logger log = LoggerFactory.getLogger(ThreadEndClear.class);
	private static final long INTERVAL_MILLIS = 60_000L;
	/**
	 * Copy-on-write, so addListener can run during a sweep without a
	 * ConcurrentModificationException.
	 */
	private static final CopyOnWriteArrayList<Consumer<Set<Long>>> listeners = new CopyOnWriteArrayList<>();

	static {
		// Daemon, so this sweeper never keeps the JVM from exiting.
		Thread t = new Thread(() -> {
			while (true) {
				try {
					// The sleep comes first, so the first sweep runs about a minute after loading.
					// An interrupt ends the sweeper for good, while other exceptions are logged
					// and the loop goes on.
					Thread.sleep(INTERVAL_MILLIS);
					clear();
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					log.warn("ThreadEndClear error", e);
				}
			}
		}, "ThreadEndClear");
		t.setDaemon(true);
		t.start();
	}

	public static void addListener(Consumer<Set<Long>> listener) {
		listeners.add(listener);
	}

	/**
	 * Runs every listener once with the ids of the live threads.
	 */
	public static void clear() {
		// Thread.getAllStackTraces returns the threads that are alive at this moment.
		Set<Long> alive = Thread.getAllStackTraces().keySet().stream().map(Thread::getId)
				.collect(Collectors.toSet());
		for (Consumer<Set<Long>> listener : listeners) {
			listener.accept(alive);
		}
	}
}
