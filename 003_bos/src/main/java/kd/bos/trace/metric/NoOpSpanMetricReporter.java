/*
 * Implements SpanMetricReporter with empty methods, so span counts are discarded.
 */
package kd.bos.trace.metric;

public class NoOpSpanMetricReporter implements SpanMetricReporter {

	@Override
	public void incrementAcceptedSpans(long quantity) {
	}

	@Override
	public void incrementDroppedSpans(long quantity) {
	}
}
