/*
 * Starts the task's span with createSpan(name) and no parent argument, so the span comes from the
 * running thread's own context rather than from the parent captured at construction. Both tags are
 * added on the running thread once the span exists, so the thread tag names the worker, not the
 * submitter.
 */
package kd.bos.trace.instrument.async;

import java.util.concurrent.Callable;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanNamer;
import kd.bos.trace.core.TraceCallable;
import kd.bos.trace.core.TraceKeys;

/**
 * Opens a new span for a task run in another thread, tagged as an async local component with the
 * running thread's name.
 */
public class LocalComponentTraceCallable<V> extends TraceCallable<V> {

	private final TraceKeys traceKeys;

	public LocalComponentTraceCallable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
			Callable<V> delegate) {
		super(tracer, spanNamer, delegate);
		this.traceKeys = traceKeys;
	}

	public LocalComponentTraceCallable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer, String name,
			Callable<V> delegate) {
		super(tracer, spanNamer, delegate, name);
		this.traceKeys = traceKeys;
	}

	@Override
	protected InnerSpan startSpan() {
		// The parent kept by TraceCallable is not passed here.
		InnerSpan span = getTracer().createSpan(getSpanName());
		span.tag(traceKeys.getLocalComponentKey(), traceKeys.getAsyncComponent());
		span.tag(traceKeys.getThreadNameKey(), Thread.currentThread().getName());
		return span;
	}
}
