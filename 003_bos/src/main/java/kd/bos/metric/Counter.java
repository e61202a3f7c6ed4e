/*
 * Thin delegate: every call goes straight to the wrapped Dropwizard counter, so it shares that
 * counter's state with any other holder of it.
 */
package kd.bos.metric;

/**
 * 计数器。 A count that goes up and down, over a Dropwizard counter.
 */
public class Counter implements Metric, Counting {

	private final com.codahale.metrics.Counter inner;

	public Counter(com.codahale.metrics.Counter inner) {
		this.inner = inner;
	}

	public void inc() {
		inner.inc();
	}

	public void inc(long n) {
		inner.inc(n);
	}

	public void dec() {
		inner.dec();
	}

	public void dec(long n) {
		inner.dec(n);
	}

	@Override
	public long getCount() {
		return inner.getCount();
	}
}
