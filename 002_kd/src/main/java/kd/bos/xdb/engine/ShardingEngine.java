/*
 * Contract for turning SQL with parameters into sharding results, singly or one per parameter row
 * in a batch, and for exposing its configuration provider.
 */
package kd.bos.xdb.engine;

import java.util.List;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public interface ShardingEngine {
    /**
     * @param sql
     * @param params
     */
    ShardingResult sharding(final String sql, final Object[] params);

    /**
     * @param sql
     * @param paramsList
     */
    ShardingResult[] batchSharding(final String sql, final List<Object[]> paramsList);
    
    ShardingConfigProvider getShardingConfigProvider();

}
