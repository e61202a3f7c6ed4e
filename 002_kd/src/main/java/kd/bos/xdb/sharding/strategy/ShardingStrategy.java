/*
 * Defines the contract for a table sharding strategy. It takes a configuration, lists physical
 * sharding tables with or without tables under data migration, and splits a parameter group into
 * sharding group tables for reads or writes. It also reacts to data move and commit events,
 * resolves indexes through an equality cache and clears its caches.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.List;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;

public interface ShardingStrategy {

    String sharding_table_delim = "$";
    String moving_table_delim = "$M";

    void initConfig(ShardingConfig config);

    ShardingConfig getConfig();

    void ensureTableInited();

    boolean notValueExcludeSharding();

    /**
     * 返回所有的分表集合
     * @param includingMoveing 是否包括正在进行数据搬迁的中间分表
     * @return
     */
    String [] getAllShardingTables(boolean includingMoveing);

    /**
     * 返回所有的分表表名集合，与上面区别主要是在于查询时使用，会根据当前线程的Hint信息进行过滤
     * @param includingMoveing 是否包括正在进行数据搬迁的中间分表
     * @return
     */
    String[] getAllShardingTablesUseHintContext(boolean includingMoveing);

    ShardingGroupTable[] shardingGroups(ParamsGroup pg, boolean write);

    void onShardingDataMoved(List<ShardingDataMoveMeta> metaList);

    void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> metaList, boolean rollback);

    long [] shardingIndexUseEqCache(FilterType filterType[], Object[] params, int shardingFieldCount);

    boolean isExplicitFilter(FilterType filterType);

    void clearCache();

    /**
     * Defaults to false; an implementer must override it to report batch index support.
     */
    default boolean isSupportBatchShardingIndex(){
        return false;
    }
}
