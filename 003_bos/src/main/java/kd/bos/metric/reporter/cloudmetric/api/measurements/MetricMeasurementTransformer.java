/*
 * NOOP returns each name unchanged, and every reporter built in these files passes it.
 */
package kd.bos.metric.reporter.cloudmetric.api.measurements;

/**
 * Maps a metric name to the name its measurement is reported under.
 */
@FunctionalInterface
public interface MetricMeasurementTransformer {

	MetricMeasurementTransformer NOOP = metricName -> metricName;

	String measurementName(String metricName);
}
