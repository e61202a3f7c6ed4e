/*
 * Declares three notification points in a span's life, each given the span and, on start and stop,
 * its parent as well.
 */
package kd.bos.trace.log;

import kd.bos.trace.core.InnerSpan;

/**
 * Told when a span starts, is continued and stops.
 */
public interface SpanLogger {

	void logStartedSpan(InnerSpan parent, InnerSpan span);

	void logContinuedSpan(InnerSpan span);

	void logStoppedSpan(InnerSpan parent, InnerSpan span);
}
