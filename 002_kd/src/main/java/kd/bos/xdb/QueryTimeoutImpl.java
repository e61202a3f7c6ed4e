/*
 * Chains per-thread timeouts: each timeout call remembers the value it replaces, and close puts
 * that value back. For example, after timeout(30) and then timeout(5), reads give 5; the inner
 * close restores 30, and the outer close removes the value, so the configured default applies
 * again.
 */
package kd.bos.xdb;

/**
 * Holds the thread's query timeout. timeout(seconds) sets it and its close restores the one before,
 * so timeouts nest; without one the configured XDBConfig value applies.
 */
class QueryTimeoutImpl implements QueryTimeout {

	private static final ThreadLocal<Integer> th = new ThreadLocal<>();

	private final Integer previous;

	private QueryTimeoutImpl(Integer previous) {
		this.previous = previous;
	}

	static QueryTimeout timeout(int seconds) {
		QueryTimeoutImpl qt = new QueryTimeoutImpl(th.get());
		th.set(seconds);
		return qt;
	}

	static int getQueryTimeoutSeconds() {
		Integer seconds = th.get();
		return seconds != null ? seconds : XDBConfig.get().getQueryTimeoutSeconds();
	}

	@Override
	public void close() {
		if (previous == null) {
			th.remove();
		} else {
			th.set(previous);
		}
	}
}
