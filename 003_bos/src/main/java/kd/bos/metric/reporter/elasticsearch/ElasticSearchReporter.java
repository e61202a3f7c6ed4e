package kd.bos.metric.reporter.elasticsearch;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.metric.reporter.cloudmetric.measurements.MeasurementReporter;

/**
 * Hands the measurements to the ES storage reporter of the govern registry; they are dropped
 * while none is registered.
 */
public class ElasticSearchReporter {

	public static Builder forRegistry(MetricRegistry registry) {
		return new Builder(registry);
	}

	public static class Builder extends MeasurementReporter.Builder<Builder> {

		private Builder(MetricRegistry registry) {
			super(registry);
		}

		public ScheduledReporter build() {
			return build(measurements -> {
				if (measurements.isEmpty()) {
					return;
				}
				MetricsPoJo[] pojos = new MetricsPoJo[measurements.size()];
				for (int i = 0; i < pojos.length; i++) {
					pojos[i] = new MetricsPoJo(measurements.get(i));
				}
				StorageReporterRegister.esReporter(pojos);
			});
		}
	}
}
