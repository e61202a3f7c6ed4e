/*
 * Wraps a Callable so that the span current on the creating thread becomes the parent of a span
 * opened when the task runs, on whichever thread runs it. The constructor captures the parent and
 * the name; call opens the span, runs the delegate and closes the span in finally, so it is closed
 * even when the delegate throws. Subclasses change how the span starts by overriding startSpan.
 */
package kd.bos.trace.core;

import java.util.concurrent.Callable;

/**
 * A task that carries the span current where it was created into the thread that runs it.
 */
public class TraceCallable<V> implements Callable<V> {

	private static final String DEFAULT_SPAN_NAME = "async";

	private final InnerTracer tracer;
	private final Callable<V> delegate;
	private final String spanName;
	private final InnerSpan parent;

	public TraceCallable(InnerTracer tracer, SpanNamer spanNamer, Callable<V> delegate) {
		this(tracer, spanNamer, delegate, null);
	}

	public TraceCallable(InnerTracer tracer, SpanNamer spanNamer, Callable<V> delegate, String name) {
		this.tracer = tracer;
		this.delegate = delegate;
		// An explicit name wins; otherwise the namer decides, falling back to "async".
		this.spanName = name != null ? name : spanNamer.name(delegate, DEFAULT_SPAN_NAME);
		// Read on the constructing thread at construction, not when call runs; null if no span was
		// current then.
		this.parent = tracer.getCurrentSpan();
	}

	@Override
	public V call() throws Exception {
		InnerSpan span = startSpan();
		try {
			return delegate.call();
		} finally {
			close(span);
		}
	}

	/**
	 * A child of the creating thread's span.
	 */
	protected InnerSpan startSpan() {
		return tracer.createSpan(spanName, parent);
	}

	protected InnerSpan continueSpan(InnerSpan span) {
		return tracer.continueSpan(span);
	}

	protected void close(InnerSpan span) {
		tracer.close(span);
	}

	protected void detachSpan(InnerSpan span) {
		tracer.detach(span);
	}

	protected InnerTracer getTracer() {
		return tracer;
	}

	protected String getSpanName() {
		return spanName;
	}

	public Callable<V> getDelegate() {
		return delegate;
	}

	public InnerSpan getParent() {
		return parent;
	}
}
