/*
 * A per-thread map behind static put, get and remove, which always act on the calling thread's
 * instance. ThreadLifeCycleManager.end calls clear, so each managed task starts with an empty
 * truck.
 */
package kd.bos.thread;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程变量
 */
public class ThreadTruck implements Closeable {
	
	/**
	 * withInitial means current() is never null. After clear, the next access creates a fresh,
	 * empty truck.
	 */
	private static ThreadLocal<ThreadTruck> th = ThreadLocal.withInitial(() -> new ThreadTruck());
	
	public static ThreadTruck current() {
		return th.get();
	}
	
	public static void clear() {
		th.remove();
	}

	public static void put(Object key, Object value) {
		current().map.put(key, value);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T get(Object key) {
		// The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
		// assignment.
		return (T) current().map.get(key);
	}
	
	public static void remove(Object key) {
		current().map.remove(key);
	}
	
	public boolean exists(Object key) {
		// Checks the calling thread's truck, not this instance.
		return current().map.containsKey(key);
	}
	
	private ThreadTruck() {}
	private Map<Object, Object> map = new ConcurrentHashMap<>();

	@Override
	public void close(){
		// Empties this instance but leaves it bound to its thread.
		this.map.clear();
	}
	
}
