/*
 * Declares the sink a tracer hands each finished span to; implementations decide where it goes.
 */
package kd.bos.trace.core;

/**
 * Receives each closed span.
 */
public interface InnerSpanReporter {

	void report(InnerSpan span);
}
