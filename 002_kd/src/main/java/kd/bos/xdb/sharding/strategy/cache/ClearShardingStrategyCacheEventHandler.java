/*
 * On a peer instance, clears the strategy caches of the named table's group, then publishes an
 * acknowledgement carrying the event's id on the cleaner's channel. clearCache is also called
 * directly by the cleaner for the local instance.
 */
package kd.bos.xdb.sharding.strategy.cache;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.eventbus.EventHandler;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

final class ClearShardingStrategyCacheEventHandler implements EventHandler<ClearShardingStrategyCacheEvent>
{
	@Override
	public void handle(ClearShardingStrategyCacheEvent event)
	{
		clearCache(event.getTableName());

		EventBus.publish(ShardingStrategyCacheCleaner.channel, new ClearShardingStrategyCacheAckEvent(event.getId()));
	}

    static void clearCache(String tableName)
    {
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
        if(config != null)
        {
            // Climbs to the root config; the cast below expects that root to be a MainTableConfig.
            // An unknown table (null config) clears nothing.
            while(config instanceof ChildrenTableConfig)
            {
                config = ((ChildrenTableConfig) config).getParent();
            }

            config.getShardingStrategy().clearCache();
            for (ShardingConfig cc : ((MainTableConfig)config).getChildrenConfigMap().values())
            {
                cc.getShardingStrategy().clearCache();
            }
        }
    }
}
