/*
 * Keeps a request's start time on its thread between init and end. end removes it, so a pooled
 * thread does not carry the value into later work.
 */
package kd.bos.db;

/**
 * Marks the span of one served request on its thread (init at its start, end when it is
 * answered); DB work outside such a span belongs to no request.
 */
public class DBLimiter {

	private static final ThreadLocal<Long> requestStart = new ThreadLocal<>();

	private DBLimiter() {
	}

	public static void init() {
		requestStart.set(System.currentTimeMillis());
	}

	public static void end() {
		requestStart.remove();
	}
}
