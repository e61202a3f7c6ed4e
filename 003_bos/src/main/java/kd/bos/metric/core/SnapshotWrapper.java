/*
 * Every method forwards to the held snapshot without conversion, so callers of
 * Histogram.getSnapshot see exactly the numbers Dropwizard computed.
 */
package kd.bos.metric.core;

import kd.bos.metric.Snapshot;

/**
 * Adapts a Dropwizard snapshot to kd.bos.metric.Snapshot.
 */
public class SnapshotWrapper implements Snapshot {

	private final com.codahale.metrics.Snapshot inner;

	public SnapshotWrapper(com.codahale.metrics.Snapshot inner) {
		this.inner = inner;
	}

	/**
	 * For example, getValue(0.5) gives the same number as getMedian.
	 */
	public double getValue(double quantile) {
		return inner.getValue(quantile);
	}

	public long[] getValues() {
		return inner.getValues();
	}

	public int size() {
		return inner.size();
	}

	public double getMedian() {
		return inner.getMedian();
	}

	public double get75thPercentile() {
		return inner.get75thPercentile();
	}

	public double get95thPercentile() {
		return inner.get95thPercentile();
	}

	public double get98thPercentile() {
		return inner.get98thPercentile();
	}

	public double get99thPercentile() {
		return inner.get99thPercentile();
	}

	/**
	 * The 99.9th percentile, the same value as getValue(0.999).
	 */
	public double get999thPercentile() {
		return inner.get999thPercentile();
	}

	public long getMax() {
		return inner.getMax();
	}

	public double getMean() {
		return inner.getMean();
	}

	public long getMin() {
		return inner.getMin();
	}

	public double getStdDev() {
		return inner.getStdDev();
	}
}
