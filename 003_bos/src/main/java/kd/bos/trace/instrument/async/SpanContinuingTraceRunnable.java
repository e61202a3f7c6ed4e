/*
 * Adapts a Runnable to SpanContinuingTraceCallable so both task kinds share one way of handling
 * spans; run only calls the wrapped callable.
 */
package kd.bos.trace.instrument.async;

import java.util.concurrent.Executors;

import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanNamer;
import kd.bos.trace.core.TraceKeys;

/**
 * The Runnable form of SpanContinuingTraceCallable.
 */
public class SpanContinuingTraceRunnable implements Runnable {

	private static final String DEFAULT_SPAN_NAME = "async";

	private final SpanContinuingTraceCallable<Object> callable;

	public SpanContinuingTraceRunnable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
			Runnable delegate) {
		// Executors.callable turns the Runnable into a Callable that returns null. The name is
		// fixed here, at construction, by the namer with "async" as the fallback.
		this.callable = new SpanContinuingTraceCallable<>(tracer, traceKeys, spanNamer,
				spanNamer.name(delegate, DEFAULT_SPAN_NAME), Executors.callable(delegate));
	}

	@Override
	public void run() {
		callable.call();
	}
}
