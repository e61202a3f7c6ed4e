/*
 * Updates go straight to the wrapped Dropwizard histogram, and the int overload only widens its
 * value.
 */
package kd.bos.metric;

import kd.bos.metric.core.SnapshotWrapper;

/**
 * 直方图。 The distribution of recorded values, over a Dropwizard histogram.
 */
public class Histogram implements Metric, Counting, Sampling {

	private final com.codahale.metrics.Histogram inner;

	public Histogram(com.codahale.metrics.Histogram inner) {
		this.inner = inner;
	}

	public void update(int value) {
		inner.update(value);
	}

	public void update(long value) {
		inner.update(value);
	}

	@Override
	public long getCount() {
		return inner.getCount();
	}

	@Override
	public Snapshot getSnapshot() {
		// A new wrapper is made on every call, around whatever snapshot the inner histogram
		// returns at that moment.
		return new SnapshotWrapper(inner.getSnapshot());
	}
}
