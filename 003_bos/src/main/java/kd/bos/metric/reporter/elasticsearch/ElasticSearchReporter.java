/*
 * Folds each period's measurements into one flat map and passes it, wrapped in a MetricsPoJo, to
 * StorageReporterRegister.esReporter.
 */
package kd.bos.metric.reporter.elasticsearch;

import java.util.HashMap;
import java.util.Map;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.instance.Instance;
import kd.bos.metric.reporter.cloudmetric.measurements.MeasurementReporter;
import kd.bos.util.NetAddressUtils;

/**
 * Hands the node's metric samples to the ES storage reporter of the govern registry; they are
 * dropped while none is registered. One sample per report, in the shape that the console's
 * dashboards read: the node's instanceId, appName and ip, the tags, the timestamp, and each metric
 * as a field of its own (a gauge's value or a counter's count under the metric's name, the values
 * of the other kinds under name.field).
 */
public class ElasticSearchReporter {

	public static Builder forRegistry(MetricRegistry registry) {
		return new Builder(registry);
	}

	public static class Builder extends MeasurementReporter.Builder<Builder> {

		private Builder(MetricRegistry registry) {
			super(registry);
		}

		@SuppressWarnings("unchecked")
		public ScheduledReporter build() {
			return build(measurements -> {
				// An empty period sends nothing.
				if (measurements.isEmpty()) {
					return;
				}
				// The map starts as a copy of the builder tags, so node and metric fields written
				// afterwards overwrite any tag with the same name.
				Map<String, Object> sample = new HashMap<>(tags);
				sample.put("instanceId", Instance.getInstanceId());
				sample.put("appName", Instance.getAppName());
				sample.put("ip", NetAddressUtils.getLocalIpAddress());
				// Every measurement carries the same timestamp, so the first one stands for the
				// batch.
				sample.put("timestamp", measurements.get(0).get("timestamp"));
				for (Map<String, Object> measurement : measurements) {
					String name = (String) measurement.get("name");
					// The cast holds because MeasurementReporter always stores a Map under
					// "fields".
					Map<String, Object> fields = (Map<String, Object>) measurement.get("fields");
					// Chosen by field count, not metric kind: a meter "req" has five fields and
					// yields req.count, req.m1_rate, req.m5_rate, req.m15_rate and req.mean_rate.
					fields.forEach((field, value) -> sample.put(fields.size() == 1 ? name : name + "." + field, value));
				}
				StorageReporterRegister.esReporter(new MetricsPoJo(sample));
			});
		}
	}
}
