/*
 * Implements SpanLogger with empty methods, for setups where span start, continuation and stop
 * need no logging.
 */
package kd.bos.trace.log;

import kd.bos.trace.core.InnerSpan;

public class NoOpSpanLogger implements SpanLogger {

	@Override
	public void logStartedSpan(InnerSpan parent, InnerSpan span) {
	}

	@Override
	public void logContinuedSpan(InnerSpan span) {
	}

	@Override
	public void logStoppedSpan(InnerSpan parent, InnerSpan span) {
	}
}
