/*
 * Records a sharding action span for loading the sharding tables of one table. The table name is
 * set at construction, while the resulting list is supplied later through the setter.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.table;

import java.util.List;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class LoadShardingTableSpan extends ActionSpan implements ShardingSpan {
	private final String table;
	/**
	 * Stays null until setShardingTables runs, so toString prints "null" for it before then.
	 */
	private List<String> shardingTables;

	public LoadShardingTableSpan(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	public List<String> getShardingTables() {
		return shardingTables;
	}

	public void setShardingTables(List<String> shardingTables) {
		this.shardingTables = shardingTables;
	}

	@Override
	public String toString() {
		return getSpanNameSegment() + ' ' + table + ' ' + shardingTables;
	}

}
