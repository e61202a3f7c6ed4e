/*
 * Keeps the parent-table SQL and its parameters and prints both; Arrays.toString prints a null
 * array as "null".
 */
package kd.bos.xdb.xpm.metrics.action.sharding.children;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * A query of the parent table that a children table is sharded by.
 */
public final class QueryParentSpan extends ActionSpan implements ShardingSpan {
	private final String sql;
	/**
	 * The caller's array is stored, not copied, so later changes to it show up in toString.
	 */
	private final Object[] params;

	public QueryParentSpan(String sql, Object[] params) {
		this.sql = sql;
		this.params = params;
	}

	@Override
	public String toString() {
		return getSpanNameSegment() + " sql=" + sql + ", params=" + Arrays.toString(params);
	}
}
