/*
 * Declares two counters, fed with batch quantities rather than single spans.
 */
package kd.bos.trace.metric;

/**
 * Counts spans the Zipkin reporter sent and dropped.
 */
public interface SpanMetricReporter {

	void incrementAcceptedSpans(long quantity);

	void incrementDroppedSpans(long quantity);
}
