/*
 * Makes random span and trace ids and keeps the current thread's trace id as a hex string in
 * ThreadTruck. createTraceId stores the id it makes, and setCurrentTraceId with null or empty
 * clears it. The two getters read it back, the String one falling back to the tracer's current
 * span.
 */
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.thread.ThreadTruck;
import kd.bos.trace.core.InnerSpan;

/**
 * Creates ids and holds the trace id given to the current thread (by a web request header, an RPC
 * context or a parent thread), which new root spans then take as their trace id.
 */
public class TraceIdUtil {

	/**
	 * ThreadTruck key of the current trace id, as hex.
	 */
	private static final String TRACE_ID_KEY = "apm.traceid.string";

	/**
	 * A random id, never 0.
	 */
	public static long createId() {
		long id;
		do {
			id = ThreadLocalRandom.current().nextLong();
		} while (id == 0);
		return id;
	}

	/**
	 * A new positive id, made the current thread's trace id.
	 */
	public static long createTraceId() {
		// Clearing the sign bit keeps the id positive; a random value of Long.MIN_VALUE masks to
		// 0, which the next check turns into 1.
		long id = createId() & Long.MAX_VALUE;
		if (id == 0) {
			id = 1;
		}
		setCurrentTraceId(idToHex(id));
		return id;
	}

	public static String createTraceIdString() {
		// Unlike createTraceId, this neither clears the sign bit nor stores the id on the thread.
		return idToHex(createId());
	}

	public static String idToHex(long id) {
		return InnerSpan.idToHex(id);
	}

	public static void setCurrentTraceId(String traceId) {
		if (traceId == null || traceId.isEmpty()) {
			ThreadTruck.remove(TRACE_ID_KEY);
		} else {
			ThreadTruck.put(TRACE_ID_KEY, traceId.trim());
		}
	}

	/**
	 * The trace id given to this thread, or -1 when none or not hex.
	 */
	public static long getCurrentTraceId() {
		Object hex = ThreadTruck.get(TRACE_ID_KEY);
		if (hex == null) {
			return -1;
		}
		try {
			return InnerSpan.hexToId(hex.toString());
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/**
	 * The trace id given to this thread; else the trace id of the current span; else null.
	 */
	public static String getCurrentTraceIdString() {
		Object hex = ThreadTruck.get(TRACE_ID_KEY);
		if (hex != null) {
			return hex.toString();
		}
		InnerSpan span = kd.bos.trace.core.InnerFactory.getTracer().getCurrentSpan();
		return span == null ? null : span.traceIdString();
	}
}
