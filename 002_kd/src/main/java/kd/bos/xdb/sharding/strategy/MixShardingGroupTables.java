/*
 * Narrows a statement's sharding targets by combining the main strategy with spare strategies.
 * doShardingGroups always asks the main invoker first. Only if that does not settle on one table
 * or none does it load the spare invokers and consult them in a fixed order: the index-PK one, the
 * ordinary spares, then the index spares. Each result whose flag is true goes through merge, where
 * the first seeds a table-name map and each later one intersects it. The run stops as soon as one
 * table or none remains, and metrics are recorded along the way when the collector enables them.
 */
package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexSpareStrategy;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.sharding.MixShardingSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

final class MixShardingGroupTables {

    /**
     * Returns a flag and a lazy supplier. The caller invokes the supplier and merges its tables
     * only when the flag is true.
     */
    interface ShardingGroupsInovker {
        Pair<Boolean, java.util.function.Supplier<ShardingGroupTable[]>> shardingGroups() throws java.sql.SQLException;
    }

    /**
     * The collector and the performance-metric switch are captured when the object is built, not
     * on each call.
     */
    private MetricsCollector mc = MetricsCollector.getCurrent();

    /**
     * Action-metric span, created in doShardingGroups only when action metrics are on.
     * shardingGroups records the final result on it when it exists.
     */
    private MixShardingSpan mss = null;

    private boolean pm = mc.isPerformanceMetricEnabled();

    /**
     * These are filled by addSpareInvoker from spareInvokersSP and stay null until the main result
     * fails to converge.
     */
    private ShardingGroupsInovker pkInvoker;
    private java.util.List<ShardingGroupsInovker> indexInvokers;
    private java.util.List<ShardingGroupsInovker> spareInvokers;

    private final ShardingGroupsInovker mainInvoker;
    private final ShardingStrategy mainShardingStrategy;
    private final java.util.function.Supplier<java.util.List<Pair<ShardingGroupsInovker, ShardingStrategy>>> spareInvokersSP;
    /**
     * Both suppliers keep work lazy: the spare list is fetched only after the main step, and the
     * fallback only when a merge leaves no table.
     */
    private final java.util.function.Supplier<java.util.function.Supplier<ShardingGroupTable[]>> noneTableShardingResultSP;

    MixShardingGroupTables(ShardingStrategy mainShardingStrategy, ShardingGroupsInovker mainInvoker, java.util.function.Supplier<java.util.List<Pair<ShardingGroupsInovker, ShardingStrategy>>> spareInvokersSP, java.util.function.Supplier<java.util.function.Supplier<ShardingGroupTable[]>> noneTableShardingResultSP) {
        this.mainInvoker = mainInvoker;
        this.mainShardingStrategy = mainShardingStrategy;
        this.spareInvokersSP = spareInvokersSP;
        this.noneTableShardingResultSP = noneTableShardingResultSP;
    }

    /**
     * Sorts a spare by strategy type. IndexPKSpareStrategy is tested first and fills the single
     * pkInvoker slot, so a later one replaces an earlier one. IndexSpareStrategy goes to
     * indexInvokers and anything else to spareInvokers; each list is created on first use.
     */
    private void addSpareInvoker(ShardingGroupsInovker sgi, ShardingStrategy spareStrategy) {
        if (spareStrategy instanceof IndexPKSpareStrategy) {
            this.pkInvoker = sgi;
        } else if (spareStrategy instanceof IndexSpareStrategy) {
            if (this.indexInvokers == null) {
                this.indexInvokers = new java.util.ArrayList<>(2);
            }
            this.indexInvokers.add(sgi);
        } else {
            if (this.spareInvokers == null) {
                this.spareInvokers = new java.util.ArrayList<>(4);
            }
            this.spareInvokers.add(sgi);
        }
    }

    public ShardingGroupTable[] shardingGroups() throws java.sql.SQLException {
        ShardingGroupTable[] ret = doShardingGroups();
        // A single-table result marks the query as fully covered by sharding conditions in the
        // performance metrics.
        if (pm && ret.length == 1) {
            mc.performanceMetric().setFullShardingCondition(true);
        }
        if (mss != null) {
            mss.setMixed(ret);
        }
        return ret;
    }

    private ShardingGroupTable[] doShardingGroups() throws java.sql.SQLException {
        boolean am = mc.isActionMetricEnabled();
        if (am) {
            this.mss = new MixShardingSpan(mainShardingStrategy, true);
            mc.actionMetric().stat(this.mss);
        }

        // The main supplier is also kept as the fallback result for the case where no invoker's
        // flag is true.
        Pair<Boolean, java.util.function.Supplier<ShardingGroupTable[]>> pair = mainInvoker.shardingGroups();
        java.util.function.Supplier<ShardingGroupTable[]> mainSP = pair.getValue();

        boolean initGroupTableMap = false;

        ShardingGroupTable[] ret = null;
        java.util.Map<String, ShardingGroupTable> groupTableMap = new java.util.HashMap<>();
        if (pair.getKey().booleanValue()) {
            ShardingGroupTable[] sgts = mainSP.get();
            if (am) {
                this.mss.setMain(sgts);
            }

            // As the first merge this seeds the map. Main tables {t1,t2,t3} fill three entries and
            // make merge return null, so the search goes on.
            ret = merge(groupTableMap, sgts, true);
            if (ret != null)    // 已收敛为单个分表或无分表
            {
                return ret;
            }
            initGroupTableMap = true;
        }

        java.util.Map<ShardingGroupsInovker, ShardingStrategy> smap = null;
        // smap exists only so each spare's result can be stored in the span under its strategy.
        if (am) {
            smap = new java.util.HashMap<>(8);
            for (Pair<ShardingGroupsInovker, ShardingStrategy> pp : this.spareInvokersSP.get()) {
                addSpareInvoker(pp.getKey(), pp.getValue());
                smap.put(pp.getKey(), pp.getValue());
            }
        } else {
            for (Pair<ShardingGroupsInovker, ShardingStrategy> pp : this.spareInvokersSP.get()) {
                addSpareInvoker(pp.getKey(), pp.getValue());
            }
        }

        if (pkInvoker != null) {
            pair = pkInvoker.shardingGroups();
            if (pair.getKey().booleanValue()) {
                if (pm) {
                    mc.performanceMetric().setUsePK(true);
                }
                ShardingGroupTable[] sgts = pair.getValue().get();
                if (am) {
                    this.mss.setPK(sgts);
                }

                // Seeds the map if the main flag was false, otherwise intersects. With {t1,t2,t3}
                // stored and the PK result {t2,t3}, two tables remain and the search continues.
                ret = merge(groupTableMap, sgts, !initGroupTableMap);
                if (ret != null)    // 已收敛为单个分表或无分表
                {
                    return ret;
                }

                if (!initGroupTableMap) {
                    initGroupTableMap = true;
                }
            }
        }

        if (spareInvokers != null) {
            for (ShardingGroupsInovker spareInvoker : spareInvokers) {
                pair = spareInvoker.shardingGroups();
                if (pair.getKey().booleanValue()) {
                    if (pm) {
                        mc.performanceMetric().setPartShardingCondition(true);
                    }
                    ShardingGroupTable[] sgts = pair.getValue().get();
                    if (am) {
                        this.mss.getSpareMap().put(smap.get(spareInvoker), sgts);
                    }

                    // Each spare with a true flag narrows further. A spare giving {t3} after the
                    // step above leaves one table, so [t3] is returned at once.
                    ret = merge(groupTableMap, sgts, !initGroupTableMap);
                    if (ret != null)    // 已收敛为单个分表或无分表
                    {
                        return ret;
                    }

                    if (!initGroupTableMap) {
                        initGroupTableMap = true;
                    }
                }
            }
        }

        // Index spares are skipped entirely when mc.sqlFeature().isDoUpdateIndexField() is true.
        if (indexInvokers != null && !mc.sqlFeature().isDoUpdateIndexField()) {
            for (ShardingGroupsInovker spareInvoker : indexInvokers) {
                pair = spareInvoker.shardingGroups();
                if (pair.getKey().booleanValue()) {
                    if (pm) {
                        mc.performanceMetric().setUseIndex(true);
                    }

                    ShardingGroupTable[] sgts = pair.getValue().get();
                    if (am) {
                        this.mss.getIndexMap().put(smap.get(spareInvoker), sgts);
                    }

                    ret = merge(groupTableMap, sgts, !initGroupTableMap);
                    if (ret != null)    // 已收敛为单个分表或无分表
                    {
                        return ret;
                    }

                    if (!initGroupTableMap) {
                        initGroupTableMap = true;
                    }
                }
            }
        }

        // If no flag was ever true, merge never ran and ret is still null. The main supplier's
        // tables are then returned unfiltered.
        if (!initGroupTableMap) // 没有任何策略提供分片条件
        {
            if (ret == null) {  // 使用主策略的结果
                ret = mainSP.get();
                if (am) {
                    this.mss.setMain(ret);
                }
            }
            return ret;
        }

        // Two or more tables survived every intersection; their order follows the HashMap.
        return groupTableMap.values().toArray(new ShardingGroupTable[groupTableMap.size()]);
    }

    /**
     * Groups are keyed by getShardingTable(). When seeding, a later group with the same table name
     * replaces an earlier one. When intersecting, the stored group objects stay and only their
     * keys are checked against gs. The method returns the fallback result if nothing is left, a
     * one-element array if one table is left, and null to tell the caller to continue.
     */
    private ShardingGroupTable[] merge(java.util.Map<String, ShardingGroupTable> groupTableMap, ShardingGroupTable[] gs, boolean initGroupTableMap) throws java.sql.SQLException {
        if (initGroupTableMap) {
            for (ShardingGroupTable g : gs) {
                groupTableMap.put(g.getShardingTable(), g);
            }
        } else {
            java.util.List<String> shardingTables = new java.util.ArrayList<>(gs.length);
            for (ShardingGroupTable g : gs) {
                shardingTables.add(g.getShardingTable());
            }
            groupTableMap.keySet().removeIf(k -> !shardingTables.contains(k));
        }
        if (groupTableMap.isEmpty()) {
            return noneTableShardingResultSP.get().get();
        }
        if (groupTableMap.size() == 1) {
            return groupTableMap.values().toArray(new ShardingGroupTable[groupTableMap.size()]);
        }
        return null;
    }
}
