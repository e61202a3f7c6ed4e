/*
 * Reads a ThreadLocal's value as seen by some other thread. It does this through reflection on the
 * Thread's private threadLocals map and that map's getEntry lookup.
 */
package kd.bos.thread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads the value a ThreadLocal holds in another thread, for diagnostics. The JVM must open
 * java.lang to this code (--add-opens java.base/java.lang=ALL-UNNAMED); otherwise this throws.
 */
public class ThreadLocalUtils {

	/**
	 * @return the value, or null when the thread has none
	 */
	public static Object getThreadLocalValue(Thread t, ThreadLocal<?> threadLocal) throws ReflectiveOperationException {
		// A thread that has never set any ThreadLocal has a null map here, which yields null.
		Field mapField = Thread.class.getDeclaredField("threadLocals");
		mapField.setAccessible(true);
		Object map = mapField.get(t);
		if (map == null) {
			return null;
		}
		// getEntry looks up the entry keyed by this ThreadLocal. A null result means the thread
		// has no value for it.
		Method getEntry = map.getClass().getDeclaredMethod("getEntry", ThreadLocal.class);
		getEntry.setAccessible(true);
		Object entry = getEntry.invoke(map, threadLocal);
		if (entry == null) {
			return null;
		}
		// The entry's value field holds that thread's value.
		Field value = entry.getClass().getDeclaredField("value");
		value.setAccessible(true);
		return value.get(entry);
	}
}
