/*
 * Marking and every read delegate to the wrapped Dropwizard meter, which keeps the count and
 * computes the rates. This class holds no state beyond that reference.
 */
package kd.bos.metric;

/**
 * 频率。 Marks events and gives their rates, over a Dropwizard meter.
 */
public class Meter implements Metered {

	private final com.codahale.metrics.Meter inner;

	public Meter(com.codahale.metrics.Meter inner) {
		this.inner = inner;
	}

	public void mark() {
		inner.mark();
	}

	/**
	 * Records n events at once, adding n to the count.
	 */
	public void mark(long n) {
		inner.mark(n);
	}

	@Override
	public long getCount() {
		return inner.getCount();
	}

	@Override
	public double getFifteenMinuteRate() {
		return inner.getFifteenMinuteRate();
	}

	@Override
	public double getFiveMinuteRate() {
		return inner.getFiveMinuteRate();
	}

	@Override
	public double getMeanRate() {
		return inner.getMeanRate();
	}

	@Override
	public double getOneMinuteRate() {
		return inner.getOneMinuteRate();
	}
}
