/*
 * Handles a received data-move committed event. It looks up the sharding config for the event's
 * main table and passes the move list to that strategy with the flag true. ShardingDataMover calls
 * the same strategy method with false.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.eventbus.EventHandler;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 主事务提交之后回调更新缓存与分表索引统计状态
 */
public class ShardingDataMoveCommittedEventHandler implements EventHandler<ShardingDataMoveCommittedEvent>
{

  @Override
  public void handle(ShardingDataMoveCommittedEvent event)
  {
    ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(event.getMainTable());
    // A table that has no sharding config is skipped without error.
    if (config != null)
    {
      config.getShardingStrategy().onShardingDataMoveCommitted(event.getShardingDataMoveMetaList(), true);
    }
  }

}
