/*
 * Turns the values of one or more sharding-key filters into a map from shard index to the
 * parameter rows that belong on that shard. descartes enumerates value combinations and asks the
 * ShardingKeyGather for the indexes of each. It then either unions those indexes or keeps only the
 * ones every combination shares. A TreeMap holds the result, so shards come out in ascending index
 * order.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 分片算法
 *
 */
public final class ShardingAlgorithms {

    /**
     * One value combination together with the shard indexes it maps to.
     */
    private static class ShardingItem {
        private long[] indexies;
        private Object[] params;

        ShardingItem(long[] indexies, Object[] params) {
            this.indexies = indexies;
            this.params = params;
        }
    }

    /**
     * 多分片键情况下处理笛卡尔积
     *
     * @param params           参数二维数组，每一行是一个分片键列表(行对应FilterType[])
     */
    public static java.util.Map<Long, java.util.List<Object[]>> descartes(ShardingStrategy shardingStrategy, ShardingKeyGather g, FilterType[] filterTypes, Object[]... params) {
        // With several columns each must be non-empty, because the first combination reads
        // params[col][0] before any length check. On the single-column per-value path an empty
        // column simply produces no items.
        java.util.List<ShardingItem> siList = new java.util.ArrayList<>();

        int cols = params.length;
        if (cols == 1) {
            // On the batch path the whole column goes to g.keys in one call, and that same array
            // is stored as the item's params, so every index found receives all the values as one
            // row. This covers eq and in_range, and like only for strategies implementing
            // SupportBatchLikeSharding; otherwise each value becomes its own one-element row.
            if (shardingStrategy.isSupportBatchShardingIndex() &&
                    (filterTypes[0] == FilterType.eq
                            || filterTypes[0] == FilterType.in_range
                            || (filterTypes[0] == FilterType.like && shardingStrategy instanceof SupportBatchLikeSharding))) {
                long[] keys = g.keys(filterTypes, params[0]);
                siList.add(new ShardingItem(keys, params[0]));
            } else {
                for (Object value : params[0]) {
                    Object[] ps = new Object[]{value};
                    long[] keys = g.keys(filterTypes, ps);
                    siList.add(new ShardingItem(keys, ps));
                }
            }
        } else {
            // is acts as an odometer holding the current position in each column. The last column
            // advances each round and an overflow carries leftward. For {a,b} and {x,y,z} the rows
            // are (a,x),(a,y),(a,z),(b,x),(b,y),(b,z). When the carry reaches column 0 at its last
            // value, endRound stops the loop after that final row is added.
            int[] is = new int[cols];
            java.util.Arrays.fill(is, 0);

            boolean endRound;
            do {
                Object[] ps = new Object[cols];
                endRound = false;

                for (int col = 0; col < cols; col++) {
                    int i = is[col];
                    ps[col] = params[col][i];

                    if (col == cols - 1) {
                        if (i + 1 == params[col].length) {
                            is[col] = 0;
                            if (col == 0) {
                                endRound = true;
                                break;
                            } else {
                                for (int k = col - 1; k >= 0; k--) {
                                    int v = is[k];
                                    // 是否需要进位
                                    if (v + 1 == params[k].length) {
                                        if (k == 0) {
                                            endRound = true;
                                            break;
                                        } else {
                                            is[k] = 0;
                                        }
                                    } else {
                                        is[k] = v + 1;
                                        break;
                                    }
                                }
                            }
                        } else {
                            is[col]++;
                        }
                    }
                }

                long[] keys = g.keys(filterTypes, ps);
                siList.add(new ShardingItem(keys, ps));
            } while (!endRound);
        }

        // Intersection applies only when the strategy reports notValueExcludeSharding and at least
        // one filter is not_in_range.
        boolean intersectional = false;    // 交集关系
        if (shardingStrategy.notValueExcludeSharding()) {
            for (FilterType filterType : filterTypes) {
                if (filterType == FilterType.not_in_range) {
                    intersectional = true;
                    break;
                }
            }
        }

        if (intersectional) {
            // An index survives only if it is counted as often as there are items, meaning every
            // combination produced it. Items giving {1,2} and {2,3} keep only 2, which then
            // receives both rows.
            int shouldPresentCount = siList.size();

            java.util.Map<Long, Integer> presentCountMap = new java.util.HashMap<>();
            for (ShardingItem si : siList) {
                for (long index : si.indexies) {
                    Integer count = presentCountMap.computeIfAbsent(index, k -> 0) + 1;
                    presentCountMap.put(index, count);
                }
            }

            java.util.Set<Long> indexSet = new java.util.HashSet<>(presentCountMap.size());
            for (java.util.Iterator<java.util.Map.Entry<Long, Integer>> iterator = presentCountMap.entrySet().iterator(); iterator.hasNext(); ) {
                java.util.Map.Entry<Long, Integer> entry = iterator.next();
                if (entry.getValue() == shouldPresentCount) {
                    indexSet.add(entry.getKey());
                }
            }

            java.util.Map<Long, java.util.List<Object[]>> ret = new java.util.TreeMap<>();
            for (ShardingItem si : siList) {
                for (long index : si.indexies) {
                    if (indexSet.contains(index)) {
                        java.util.List<Object[]> list = ret.get(index);
                        if (list == null) {
                            list = new java.util.ArrayList<>();
                            ret.put(index, list);
                        }
                        list.add(si.params);
                    }
                }
            }
            return ret;
        } else {
            // Union: every index from any item gets that item's row, and rows are appended in the
            // order the combinations were built.
            java.util.Map<Long, java.util.List<Object[]>> ret = new java.util.TreeMap<>();
            for (ShardingItem si : siList) {
                for (long index : si.indexies) {
                    java.util.List<Object[]> list = ret.get(index);
                    if (list == null) {
                        list = new java.util.ArrayList<>();
                        ret.put(index, list);
                    }
                    list.add(si.params);
                }
            }
            return ret;
        }
    }

}
