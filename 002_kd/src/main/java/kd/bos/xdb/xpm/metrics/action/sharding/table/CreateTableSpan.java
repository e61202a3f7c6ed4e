/*
 * Records a sharding action span for creating a table modelled on another. toString prints
 * "<segment> table like likeTable", e.g. "... t_1 like t".
 */
package kd.bos.xdb.xpm.metrics.action.sharding.table;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class CreateTableSpan extends ActionSpan implements ShardingSpan {
	private final String table;
	private final String likeTable;

	public CreateTableSpan(String table, String likeTable) {
		this.table = table;
		this.likeTable = likeTable;
	}

	public String getTable() {
		return table;
	}

	public String getLikeTable() {
		return likeTable;
	}

	@Override
	public String toString() {
		return getSpanNameSegment() + ' ' + table + " like " + likeTable;
	}

}
