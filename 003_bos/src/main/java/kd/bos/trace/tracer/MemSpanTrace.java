/*
 * Keeps a per-thread chain of in-memory spans: create lists the span in the thread's instrument
 * map with its start time and makes it current, and close removes it and restores the span that
 * was current before. Meant for try-with-resources on the creating thread, since both the map and
 * the current slot belong to the calling thread.
 */
package kd.bos.trace.tracer;

import java.util.Map;

import kd.bos.trace.core.MemSpan;

/**
 * An in-memory span of the current thread, listed in the thread's instrument map from create to
 * close. Spans nest: closing one makes the enclosing one current again.
 */
public class MemSpanTrace implements AutoCloseable {

	private static final ThreadLocal<MemSpanTrace> current = new ThreadLocal<>();

	private final MemSpan span;
	private final MemSpanTrace previous;
	private boolean closed;

	private MemSpanTrace(String type, String name) {
		this.span = new MemSpan(type, name);
		// The enclosing span is captured here, before create makes this one current.
		this.previous = current.get();
	}

	public static MemSpanTrace create(String type, String name) {
		MemSpanTrace trace = new MemSpanTrace(type, name);
		// The value stored is the creation time in milliseconds.
		TracerImpl.getInstrumentMap().put(trace.span, System.currentTimeMillis());
		current.set(trace);
		return trace;
	}

	/**
	 * The innermost open span of this thread, or null.
	 */
	public static MemSpanTrace getCurrent() {
		return current.get();
	}

	public MemSpanTrace addTag(String key, String value) {
		span.tag(key, value);
		return this;
	}

	@Override
	public void close() {
		// A second close does nothing, so closing by hand inside try-with-resources does not pop
		// twice.
		if (closed) {
			return;
		}
		closed = true;
		// Looked up for the calling thread, so closing from another thread leaves the creating
		// thread's entry in place.
		Map<MemSpan, Long> map = TracerImpl.getInstrumentMap(Thread.currentThread());
		if (map != null) {
			map.remove(span);
		}
		// Current moves back only when this is the innermost span; closing an outer span first
		// removes its map entry but leaves the inner one current.
		if (current.get() == this) {
			if (previous == null) {
				current.remove();
			} else {
				current.set(previous);
			}
		}
	}
}
