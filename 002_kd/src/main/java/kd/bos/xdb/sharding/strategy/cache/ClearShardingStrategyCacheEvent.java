/*
 * Carries a table name asking peer instances to clear that table group's strategy caches; it is
 * flagged setIgnoreConsumeByMySelf because the sender clears its own caches directly.
 */
package kd.bos.xdb.sharding.strategy.cache;

import kd.bos.xdb.eventbus.Event;

public class ClearShardingStrategyCacheEvent extends Event
{
	private static final long serialVersionUID = -2609596229876072431L;
	private final String tableName;

	public ClearShardingStrategyCacheEvent(String tableName)
	{
		this.tableName = tableName;
		setIgnoreConsumeByMySelf(true);
	}

	public String getTableName()
	{
		return tableName;
	}
}
