/*
 * Declares the tracer contract: spans are created with an explicit parent, a sampler or a
 * cross-node flag, made current or continued, and ended by detach or close. Both detach and close
 * return the saved span so the caller can restore the span that was current before. wrap returns
 * tasks that carry the current context into another thread.
 */
package kd.bos.trace.core;

import java.util.concurrent.Callable;

/**
 * Creates, continues and closes spans in the calling thread's trace context.
 */
public interface InnerTracer {

	InnerSpan createSpan(String name, InnerSpan parent);

	InnerSpan createSpan(String name, InnerSpan parent, boolean isCrossNode);

	InnerSpan createSpan(String name);

	InnerSpan createSpan(String name, boolean isCrossNode);

	InnerSpan createSpan(String name, Sampler sampler);

	InnerSpan createSpan(String name, Sampler sampler, boolean isCrossNode);

	long createTraceId();

	/**
	 * Leaves the span open but no longer current; returns its saved span.
	 */
	InnerSpan detach(InnerSpan span);

	/**
	 * Stops and reports the span; returns its saved span.
	 */
	InnerSpan close(InnerSpan span);

	InnerSpan continueSpan(InnerSpan span);

	InnerSpan getCurrentSpan();

	boolean isTracing();

	void addTag(String key, String value);

	<V> Callable<V> wrap(Callable<V> callable);

	Runnable wrap(Runnable runnable);
}
