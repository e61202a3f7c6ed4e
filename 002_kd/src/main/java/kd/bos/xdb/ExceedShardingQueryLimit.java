/*
 * Keeps a per-thread stack of scopes that mark whether the sharding query limit may be skipped.
 * create makes the new scope the thread's current one and remembers the previous; get returns the
 * innermost; close restores the previous scope or clears the slot.
 */
package kd.bos.xdb;

import kd.bos.util.ThreadLocals;

/**
 * 允许超出分片查询限制执行查询。
 */
public class ExceedShardingQueryLimit implements AutoCloseable {

	private static final ThreadLocal<ExceedShardingQueryLimit> th = ThreadLocals.create();

	private final ExceedShardingQueryLimit parent;

	private ExceedShardingQueryLimit() {
		parent = th.get();
		th.set(this);
	}

	public static ExceedShardingQueryLimit create() {
		return new ExceedShardingQueryLimit();
	}

	public static ExceedShardingQueryLimit get() {
		return th.get();
	}

	/**
	 * A new scope starts with this false; the caller must set it explicitly.
	 */
	private boolean skipExceedLimit = false;

	public boolean isSkipExceedLimit() {
		return skipExceedLimit;
	}

	public void setSkipExceedLimit(boolean skipExceedLimit) {
		this.skipExceedLimit = skipExceedLimit;
	}

	/**
	 * Scopes must close in reverse creation order on the thread that created them, or a stale
	 * parent becomes current.
	 */
	public void close() {
		if (parent == null)
			th.remove();
		else
			th.set(parent);
	}
}
