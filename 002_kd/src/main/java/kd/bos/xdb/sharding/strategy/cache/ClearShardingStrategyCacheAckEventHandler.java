/*
 * Passes each received acknowledgement, with the answered event id and the sender's instance id,
 * to ShardingStrategyCacheCleaner so the waiting clear can count it.
 */
package kd.bos.xdb.sharding.strategy.cache;

import kd.bos.xdb.eventbus.EventHandler;

final class ClearShardingStrategyCacheAckEventHandler implements EventHandler<ClearShardingStrategyCacheAckEvent>
{
	@Override
	public void handle(ClearShardingStrategyCacheAckEvent event)
	{
		ShardingStrategyCacheCleaner.ackClearStrategyCache(event.getAckId(), event.getInstanceId());
	}
}
