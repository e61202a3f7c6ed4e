/*
 * Finds the shard indexes of a table's rows from a non-key index field by querying the table's
 * index-pk table. Equality and IN filters go through QueryIndexPKAction without a cache. Any other
 * filter becomes a SELECT DISTINCT over the findex column with one placeholder per value, run with
 * the values bound in order, and its timing is recorded in the action metrics when they are
 * enabled.
 */
package kd.bos.xdb.sharding.strategy.spare;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.indexpk.QueryIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.SupportBatchLikeSharding;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.index.QueryByIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 索引字段分片策略。为索引字段创建分片策略。
 *
 * <p>
 * 本策略仅供内部使用。
 */
public class IndexSpareStrategy extends SpareStrategy implements SupportBatchLikeSharding {
    private final String indexField;

    public IndexSpareStrategy(String indexField, AbstractShardingStrategy mainStrategy) {
        super(new String[]{indexField}, mainStrategy);
        this.indexField = indexField;
    }

    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        FilterType ft = filterTypes[0];
        if (ft == FilterType.eq || ft == FilterType.in_range) {
            return QueryIndexPKAction._queryShardingIndexWithoutCache(tableName.getPKTable(), indexField, values);
        } else {
            StringBuilder sql = new StringBuilder(256)
                    .append("SELECT DISTINCT(findex) FINDEX FROM ")
                    .append(tableName.getPKTable())
                    .append(" WHERE ")
                    .append(indexField)
                    .append(' ');
            // A single value uses the scalar form of the operator, so not_in_range becomes not_eq
            // and the clause is the field, the operator and one placeholder.
            if (values.length == 1) {
                if (ft == FilterType.in_range) {
                    ft = FilterType.eq;
                } else if (ft == FilterType.not_in_range) {
                    ft = FilterType.not_eq;
                }
                sql.append(ft.getCP()).append(' ').append('?');
            } else {
                // Several values need the list form, so not_eq becomes not_in_range; three values
                // then give the operator followed by (?,?,?).
                if (ft == FilterType.eq) {
                    ft = FilterType.in_range;
                } else if (ft == FilterType.not_eq) {
                    ft = FilterType.not_in_range;
                }
                if (ft == FilterType.in_range || ft == FilterType.not_in_range || ft == FilterType.like) {
                    // LIKE takes one pattern, so n values become n LIKE conditions joined by OR;
                    // e.g. two values give field LIKE ? OR field LIKE ?.
                    if (ft == FilterType.like) {
                        for (int i = 0; i < values.length; i++) {
                            if (i > 0) {
                                sql.append(" OR ").append(indexField).append(' ');
                            }
                            sql.append("LIKE ?");
                        }
                    } else {
                        sql.append(ft.getCP())
                                .append('(');
                        for (int i = 0; i < values.length; i++) {
                            if (i > 0) {
                                sql.append(',');
                            }
                            sql.append('?');
                        }
                        sql.append(')');
                    }
                } else {
                    // Any other filter type with more than one value is rejected.
                    throw new IllegalArgumentException("Filter type can't use to multi-values: " + filterTypes[0]);
                }
            }
            long[] indexies;
            try (XDBManageContext xm = XDB.get().withManageContext();
                 ResultSet rs = XDB.get().query(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), values)) {
                List<Long> ret = new ArrayList<>(8);
                while (rs.next()) {
                    // Each row holds one distinct index, read from column 1.
                    ret.add(rs.getLong(1));
                }
                indexies = ArrayUtil.toArray(ret);
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
            MetricsCollector mc = MetricsCollector.getCurrent();
            // Metrics are recorded only after the query succeeds, so a failed query leaves no
            // span.
            if (mc.isActionMetricEnabled()) {
                mc.actionMetric().stat(new QueryByIndexSpan(tableName.getPKTable(), indexField, values, indexies));
            }
            return indexies;
        }
    }

    @Override
    public boolean isExplicitFilter(FilterType filterType) {
        // Every filter except other is explicit, including not_eq and like, which the SQL branch
        // can resolve.
        return filterType != FilterType.other;
    }

    @Override
    public boolean isSupportBatchShardingIndex() {
        return true;
    }
}
