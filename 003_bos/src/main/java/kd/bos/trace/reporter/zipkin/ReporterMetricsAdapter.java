/*
 * Bridges the Zipkin reporter's metric callbacks to a SpanMetricReporter. Of all the callbacks
 * only the accepted and dropped span counts reach it, and their int quantities widen to long
 * without change.
 */
package kd.bos.trace.reporter.zipkin;

import kd.bos.trace.metric.SpanMetricReporter;

import zipkin.reporter.ReporterMetrics;

/**
 * Passes the reporter's span counts to a SpanMetricReporter; the message and queue counts are not
 * kept.
 */
public class ReporterMetricsAdapter implements ReporterMetrics {

	private final SpanMetricReporter spanMetricReporter;

	public ReporterMetricsAdapter(SpanMetricReporter spanMetricReporter) {
		this.spanMetricReporter = spanMetricReporter;
	}

	@Override
	public void incrementMessages() {
	}

	@Override
	public void incrementMessagesDropped(Throwable cause) {
	}

	@Override
	public void incrementSpans(int quantity) {
		// Counts spans the reporter accepted, in batches of the given size.
		spanMetricReporter.incrementAcceptedSpans(quantity);
	}

	@Override
	public void incrementSpanBytes(int quantity) {
	}

	@Override
	public void incrementMessageBytes(int quantity) {
	}

	@Override
	public void incrementSpansDropped(int quantity) {
		spanMetricReporter.incrementDroppedSpans(quantity);
	}

	@Override
	public void updateQueuedSpans(int update) {
	}

	@Override
	public void updateQueuedBytes(int update) {
	}
}
