/*
 * Lets a caller plug in any Sender. forRegistry starts the shared builder, withSender must be
 * called before build, and the result is a scheduled reporter that still needs starting.
 */
package kd.bos.metric.reporter.common;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;

import kd.bos.metric.reporter.cloudmetric.measurements.MeasurementReporter;
import kd.bos.metric.reporter.cloudmetric.measurements.Sender;

/**
 * A measurement reporter over any given Sender.
 */
public class CommonMetricsRepoter {

	public static Builder forRegistry(MetricRegistry registry) {
		return new Builder(registry);
	}

	public static class Builder extends MeasurementReporter.Builder<Builder> {

		private Sender sender;

		private Builder(MetricRegistry registry) {
			super(registry);
		}

		public Builder withSender(Sender sender) {
			this.sender = sender;
			return this;
		}

		public ScheduledReporter build() {
			// Failing here, not at the first report, reveals a missing sender while the reporter
			// is being set up.
			if (sender == null) {
				throw new IllegalStateException("sender not set");
			}
			return build(sender);
		}
	}
}
