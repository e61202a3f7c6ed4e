/*
 * Implements the reporter with an empty report method, so a span handed to it is discarded and
 * nothing is kept.
 */
package kd.bos.trace.reporter;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;

/**
 * Drops every span.
 */
public class NoOpInnerSpanReporter implements InnerSpanReporter {

	@Override
	public void report(InnerSpan span) {
	}
}
