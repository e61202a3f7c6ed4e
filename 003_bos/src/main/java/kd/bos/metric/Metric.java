package kd.bos.metric;

/**
 * Marks every kind of metric.
 */
public interface Metric {
}
