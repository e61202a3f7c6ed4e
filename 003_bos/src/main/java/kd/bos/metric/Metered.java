/*
 * Extends Counting, so every implementation also gives the total count behind its rates.
 */
package kd.bos.metric;

/**
 * A count of events with its rates per second: mean, and moving averages over 1, 5 and 15
 * minutes.
 */
public interface Metered extends Metric, Counting {

	double getFifteenMinuteRate();

	double getFiveMinuteRate();

	double getMeanRate();

	double getOneMinuteRate();
}
