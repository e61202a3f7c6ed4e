/*
 * Records the SQL and the row count of a batch, taking the count at construction so the list
 * itself is not kept.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.List;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

/**
 * A batch insert into the PK index table.
 */
public final class BatchInsertIndexPKActionSpan extends ActionSpan implements ShardingSpan {
	private final String sql;
	private final int rows;

	public BatchInsertIndexPKActionSpan(String sql, List<Object[]> paramsList) {
		this.sql = sql;
		// paramsList must not be null; an empty list records rows=0.
		this.rows = paramsList.size();
	}

	@Override
	public String toString() {
		return getSpanNameSegment() + " sql=" + sql + ", rows=" + rows;
	}
}
