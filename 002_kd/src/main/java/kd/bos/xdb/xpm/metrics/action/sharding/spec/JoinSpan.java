/*
 * Records a sharding action span that carries one sub-join SQL string, which toString prints after
 * the span name segment.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.spec;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class JoinSpan extends ActionSpan implements ShardingSpan {

	private final String subJoinSQL;

	public JoinSpan(String subJoinSQL) {
		this.subJoinSQL = subJoinSQL;
	}

	public String getSubJoinSQL() {
		return subJoinSQL;
	}

	@Override
	public String toString() {
		return getSpanNameSegment() + " subJoinSQL: " + subJoinSQL;
	}

}
