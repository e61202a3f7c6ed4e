/*
 * Acknowledgement an instance publishes after clearing its caches; ackId is the id of the clear
 * event it answers.
 */
package kd.bos.xdb.sharding.strategy.cache;

import kd.bos.xdb.eventbus.Event;

public class ClearShardingStrategyCacheAckEvent extends Event
{
	private static final long serialVersionUID = -5470875142985037965L;
	private final long ackId;

	public ClearShardingStrategyCacheAckEvent(long ackId)
	{
		this.ackId = ackId;
	}

	public long getAckId()
	{
		return ackId;
	}
}
