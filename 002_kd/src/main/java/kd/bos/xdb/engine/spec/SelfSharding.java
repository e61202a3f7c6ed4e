package kd.bos.xdb.engine.spec;

import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.StatementShardingEngine;

/**
 * Self sharding.
 *
 */
public interface SelfSharding {
  /**
   * Sharding.
   *
   * @param engine         sharding engine
   * @param shardingContext sharding context
   * @return sharding result
   */
  ShardingResult sharding(final StatementShardingEngine engine, final ShardingContext shardingContext);
}
