/*
 * Renders metrics from the shared MetricSystem registry as Prometheus text exposition lines.
 * getPrometheusMetricsText renders only the registry's gauges. Each gauge becomes a "# TYPE" line
 * followed by one sample line labelled with this instance's app name, instance id and local IP.
 * The other converters follow the same pattern for counters, meters, timers and histograms; timers
 * and histograms hand their snapshots to snapshotToText for quantile lines. The registry and label
 * values are read once into static fields at class load, so every line produced in this JVM
 * carries the same labels.
 */
package kd.bos.eye.api.prometheus;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import kd.bos.instance.Instance;
import kd.bos.metric.MetricSystem;
import kd.bos.util.NetAddressUtils;

/**
 * Convert metric to Prometheus metric text
 *
 */

public class PrometheusMetricsUtils {

    private static final MetricRegistry METRICS_REGISTRY = MetricSystem.getMetricRegistry();

    private static final String INSTANCE_ID = Instance.getInstanceId();

    /**
     * Dashes become underscores, e.g. "my-app" becomes "my_app"; all other characters pass
     * unchanged into the label value.
     */
    private static final String APP_NAME = Instance.getAppName().replaceAll("-", "_");

    private static final String NEW_LINE = "\n";

    private static final String BLANK = " ";

    private static final String INSTANCE_IP = NetAddressUtils.getLocalIpAddress();

    /**
     * Filled in the order appName, instanceId, ip, giving for example
     * {appName="a",instanceId="i",ip="h"} directly after the metric name.
     */
    private static final String COMMON_ADDITION_LABEL = "{appName=\"%s\",instanceId=\"%s\",ip=\"%s\"}";

    /**
     * Same labels as COMMON_ADDITION_LABEL plus a fourth quantile value taken from the PERCENTILE_
     * constants.
     */
    private static final String QUANTILE_ADDITION_LABEL = "{appName=\"%s\",instanceId=\"%s\",ip=\"%s\",quantile=\"%s\"}";

    private static final String GAUGE_TYPE = "gauge";

    private static final String COUNTER_TYPE = "counter";

    private static final String SUMMARY_TYPE = "summary";

    // histogram data not apply factor
    private static final double HISTOGRAM_FACTOR = 1.0;

    // convert nanoseconds to seconds
    private static final double SUMMARY_FACTOR = 1.0 / TimeUnit.SECONDS.toNanos(1);

    private static final String PERCENTILE_50 = "0.5";

    private static final String PERCENTILE_75 = "0.75";

    private static final String PERCENTILE_95 = "0.95";

    private static final String PERCENTILE_98 = "0.98";

    private static final String PERCENTILE_99 = "0.99";

    private static final String PERCENTILE_999 = "0.999";

    /**
     * Reads the gauges fresh on every call and ends the text with one extra newline, so a registry
     * with no gauges yields just "\n".
     */
    public static String getPrometheusMetricsText() {
        SortedMap<String, Gauge> gauges = METRICS_REGISTRY.getGauges();

        StringBuilder metricText = gaugesToText(gauges)
                .append(NEW_LINE);

        return metricText.toString();
    }

    private static StringBuilder gaugesToText(SortedMap<String, Gauge> gauges) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Gauge> metricEntry : gauges.entrySet()) {
            // Every '.', ';', ',', ':' and '-' becomes '_', so "jvm.mem-used" becomes
            // "jvm_mem_used"; two keys differing only in those characters produce the same
            // Prometheus name.
            String metricName = metricEntry.getKey().replaceAll("[.;,:-]", "_");
            // The (Object) cast selects StringBuilder.append(Object), which prints the gauge value
            // through String.valueOf, so a null value is written as "null".
            metricLines
                    .append("# TYPE ").append(metricName).append(BLANK).append(GAUGE_TYPE).append(NEW_LINE)
                    .append(metricName)
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK).append((Object) metricEntry.getValue().getValue()).append(NEW_LINE);
        }
        return metricLines;
    }

    @SuppressWarnings("unused")
    private static StringBuilder countersToText(SortedMap<String, Counter> counters) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Counter> metricEntry : counters.entrySet()) {
            String metricName = metricEntry.getKey().replaceAll("[.;,:-]", "_");
            // Writes the counter's current count under a "gauge" TYPE line, with the same name
            // rewriting as gauges.
            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(GAUGE_TYPE).append(NEW_LINE)
                    .append(metricName)
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK).append(metricEntry.getValue().getCount()).append(NEW_LINE);
        }
        return metricLines;
    }

    @SuppressWarnings("unused")
    private static StringBuilder metersToText(SortedMap<String, Meter> meters) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Meter> metricEntry : meters.entrySet()) {
            // Only the meter's total count is written, under a "_total" name in the Prometheus
            // counter style, e.g. "http.requests" becomes "http_requests_total".
            String metricName = metricEntry.getKey().replaceAll("[.;,:-]", "_") + "_total";
            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(COUNTER_TYPE).append(NEW_LINE)
                    .append(metricName)
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK).append(metricEntry.getValue().getCount()).append(NEW_LINE);
        }
        return metricLines;
    }

    @SuppressWarnings("unused")
    private static StringBuilder timersToText(SortedMap<String, Timer> timers) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Timer> metricEntry : timers.entrySet()) {
            String metricName = metricEntry.getKey().replaceAll("[.;,:-]", "_");
            // Timer snapshots hold nanoseconds and SUMMARY_FACTOR scales them to seconds, so a
            // median of 2,500,000 ns is written as 0.0025.
            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(SUMMARY_TYPE).append(NEW_LINE)
                    .append(snapshotToText(metricName, metricEntry.getValue().getSnapshot(),
                            metricEntry.getValue().getCount(), SUMMARY_FACTOR));
        }
        return metricLines;
    }

    @SuppressWarnings("unused")
    private static StringBuilder histogramToText(SortedMap<String, Histogram> histograms) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Histogram> metricEntry : histograms.entrySet()) {
            String metricName = metricEntry.getKey().replaceAll("[.;,:-]", "_");
            // Histogram values are written unscaled, since HISTOGRAM_FACTOR is 1.0.
            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(SUMMARY_TYPE).append(NEW_LINE)
                    .append(snapshotToText(metricName, metricEntry.getValue().getSnapshot(),
                            metricEntry.getValue().getCount(), HISTOGRAM_FACTOR));
        }
        return metricLines;
    }

    /**
     * Emits six quantile lines, 0.5 through 0.999, each snapshot value multiplied by factor, then
     * a "<name>_count" line. The count is not scaled, and its line carries no labels, unlike the
     * quantile lines.
     */
    @SuppressWarnings("SameParameterValue")
    private static StringBuilder snapshotToText(String metricName, Snapshot snapshot, long count, double factor) {
        StringBuilder metricLine = new StringBuilder();
        metricLine.append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_50))
                .append(BLANK).append(snapshot.getMedian() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_75))
                .append(BLANK).append(snapshot.get75thPercentile() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_95))
                .append(BLANK).append(snapshot.get95thPercentile() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_98))
                .append(BLANK).append(snapshot.get98thPercentile() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_99))
                .append(BLANK).append(snapshot.get99thPercentile() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_999))
                .append(BLANK).append(snapshot.get999thPercentile() * factor).append(NEW_LINE)
                .append(metricName).append("_count").append(BLANK).append(count).append(NEW_LINE);
        return metricLine;
    }

}
