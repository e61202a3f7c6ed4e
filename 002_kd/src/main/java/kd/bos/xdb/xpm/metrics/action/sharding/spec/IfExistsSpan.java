/*
 * Records a sharding action span for a SQL statement whose parameters were rewritten. It keeps
 * both the old and the new parameter arrays by reference.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.spec;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class IfExistsSpan extends ActionSpan implements ShardingSpan {

	private final String sql;
	private final Object params[];
	private final Object newParams[];

	public IfExistsSpan(String sql, Object params[], Object newParams[]) {
		this.sql = sql;
		this.params = params;
		this.newParams = newParams;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	public Object[] getNewParams() {
		return newParams;
	}

	@Override
	public String toString() {
		// Shows the rewrite as before-->after using Arrays.toString, which prints "null" for a
		// null array, e.g. "[1]-->[1, 2]".
		return getSpanNameSegment() + " sql=" + sql + ", alter parameter: " + Arrays.toString(params) + "-->"
				+ Arrays.toString(newParams);
	}

}
