/*
 * Resolves shard indexes for a table from its primary key through the index-pk store shared with
 * the main strategy. Equality and IN filters look up every given key, while other explicit filters
 * ask the store with the filter's comparison operator.
 */
package kd.bos.xdb.sharding.strategy.spare;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 索引主键分片的备用分片策略。等值过滤时，使用索引主键分片。其他类型的过滤，按比较条件查询分片。
 * <p>
 * 本策略仅供内部使用。
 */
public class IndexPKSpareStrategy extends SpareStrategy {
    public IndexPKSpareStrategy(String pkField, AbstractShardingStrategy mainStrategy) {
        super(new String[]{pkField}, mainStrategy);
    }

    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        // Only the first filter type is read, because this strategy has a single sharding field.
        FilterType ft = filterTypes[0];
        if (ft == FilterType.eq || ft == FilterType.in_range) {
            // 使用索引主键分片
            return this.indexPKStore.getOrQueryPKShardingIndex(MetricsCollector.getCurrent().actionMetric(), tableName.getOriginalName(), values);
        } else {
            // For comparison filters only the first value is passed to the store.
            return this.indexPKStore.queryShardingIndexWithCompare(tableName.getOriginalName(), ft.getCP(), values[0]);
        }
    }

    @Override
    public boolean isExplicitFilter(FilterType filterType) {
        // Filters outside this list, such as not_eq, are treated as not explicit.
        return filterType == FilterType.eq
                || filterType == FilterType.gt || filterType == FilterType.ge
                || filterType == FilterType.lt || filterType == FilterType.le
                || filterType == FilterType.between_and
                || filterType == FilterType.in_range;
    }

    @Override
    public boolean isSupportBatchShardingIndex() {
        return true;
    }

}
