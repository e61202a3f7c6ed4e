/*
 * Tracks which instrumented sections each thread is running and since when. Creating a timer
 * stores its start time under the current thread, close removes it, and getCurrent copies one
 * thread's entries. Every table access holds the class lock because the Guava table is not
 * thread-safe.
 */
package kd.bos.trace.instrument;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

public class MethodInstrumentTimer implements AutoCloseable {
	private static Table<Thread, String, Long> table = HashBasedTable.create();
	private String type;
	private String methodName;
	private String tag;
	private String id;

	public MethodInstrumentTimer(String type, String methodName, String tag) {
		this.tag = tag;
		this.type = type;
		this.methodName = methodName;
		init();
	}

	/**
	 * Returns a snapshot of the thread's row (id to start millis), taken under the table lock.
	 */
	public static Map<String, Long> getCurrent(Thread t) {
		synchronized (MethodInstrumentTimer.class) {
			Map<String, Long> m = new HashMap<>(table.row(t));
			return m;
		}
	}

	private void init() {
		// For example, type "db", method "query" and tag "t1" give "db.query#t1". Another open
		// timer with the same id on the same thread overwrites this start time.
		id = type + "." + methodName + "#" + tag;
		synchronized (MethodInstrumentTimer.class) {
			table.put(Thread.currentThread(), id, System.currentTimeMillis());
		}
	}

	@Override
	public void close() {

		synchronized (MethodInstrumentTimer.class) {
			table.remove(Thread.currentThread(), id);
		}
	}
}
