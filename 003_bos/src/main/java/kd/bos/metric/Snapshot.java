/*
 * Mirrors Dropwizard's snapshot methods one for one, so SnapshotWrapper can delegate each.
 * getValue takes a quantile between 0 and 1.
 */
package kd.bos.metric;

/**
 * Statistics of the sampled values at one moment.
 */
public interface Snapshot {

	double getValue(double quantile);

	long[] getValues();

	int size();

	double getMedian();

	double get75thPercentile();

	double get95thPercentile();

	double get98thPercentile();

	double get99thPercentile();

	double get999thPercentile();

	long getMax();

	double getMean();

	long getMin();

	double getStdDev();
}
