/*
 * Records how many branches a union was split into and prints that count after the span name
 * segment.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.spec;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * A union split into its branches.
 */
public final class UnionSpan extends ActionSpan implements ShardingSpan {
	private final int branchCount;

	public UnionSpan(int branchCount) {
		this.branchCount = branchCount;
	}

	@Override
	public String toString() {
		return getSpanNameSegment() + " branches=" + branchCount;
	}
}
