package kd.bos.metric.reporter;

/**
 * A functional interface to report metrics to some destination.
 */

@FunctionalInterface
public interface Report {

    /**
     * @param metricJson the metrics to report
     */
    void report(String metricJson);
}
