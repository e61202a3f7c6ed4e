/*
 * Static helpers that classify FilterType values and turn a filter on a sharding field into the
 * shard indexes it can reach. The first filterShardingTable overload parses numeric indexes out of
 * shard table names and prunes them by comparison. The second matches string keys from a
 * key-to-index map and unions the indexes hit by each filter value. Both keep more shards for
 * date-typed fields, at comparison boundaries and for negations. getEqFilterTypes hands out cached
 * arrays filled with eq.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 过滤条件类型判断工具
 *
 */
public final class FilterTypeUtil {

    private FilterTypeUtil() {
    }

    /**
     * Cache from array length to an array filled with FilterType.eq. The same instance is returned
     * on every request for that length, so writing into a returned array changes what later
     * callers get.
     */
    private static java.util.Map<Integer, FilterType[]> ftsMap = new java.util.HashMap<>();

    static {
        for (int i = 1; i < 10; i++) {
            getEqFilterTypes(i);
        }
    }

    /**
     * Returns the cached array for n and builds it on a miss. An n of 0 gives a cached empty
     * array. A negative n throws NegativeArraySizeException from the allocation.
     */
    public static FilterType[] getEqFilterTypes(int n) {
        FilterType[] filterTypes = ftsMap.get(n);
        if (filterTypes == null) {
            filterTypes = new FilterType[n];
            for (int i = 0; i < n; i++) {
                filterTypes[i] = FilterType.eq;
            }
            ftsMap.put(n, filterTypes);
        }
        return filterTypes;
    }

    /**
     * These are the same two types for which the single-field filterShardingTable returns the
     * given index directly.
     */
    public static boolean isExplicit(FilterType filterType) {
        return filterType == FilterType.eq
                || filterType == FilterType.in_range;
    }

    public static boolean isExplicitNot(FilterType filterType) {
        return filterType == FilterType.not_eq
                || filterType == FilterType.not_in_range;
    }


    /**
     * True for equality, ordering, between and set membership, together with their negations. Any
     * type not listed here, such as like, gives false.
     */
    public static boolean isRange(FilterType filterType) {
        return filterType == FilterType.eq
                || filterType == FilterType.not_eq

                || filterType == FilterType.gt
                || filterType == FilterType.ge
                || filterType == FilterType.lt
                || filterType == FilterType.le

                || filterType == FilterType.between_and
                || filterType == FilterType.not_between_and

                || filterType == FilterType.in_range
                || filterType == FilterType.not_in_range;
    }

    /**
     * True only if every entry is eq or in_range. An empty array gives true because the loop never
     * runs.
     */
    public static boolean isEquals(FilterType[] filterTypes) {
        for (FilterType filterType : filterTypes) {
            if (!isExplicit(filterType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of isEquals for not_eq and not_in_range, and likewise true for an empty array.
     */
    public static boolean isNotEquals(FilterType[] filterTypes) {
        for (FilterType filterType : filterTypes) {
            if (filterType != FilterType.not_eq
                    && filterType != FilterType.not_in_range) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the shard index out of each table name through TableName and keeps the input order,
     * so a duplicate name yields a duplicate index.
     */
    private static java.util.List<Long> getShardingIndexies(String[] shardingTables) {
        java.util.List<Long> indexies = new java.util.ArrayList<>(shardingTables.length);
        for (String shardingTable : shardingTables) {
            indexies.add(Long.valueOf(TableName.of(shardingTable).getShardingIndex()));
        }
        return indexies;
    }

    /**
     * 在指定的分表集合中获取一个或多个分表下标(单个索引字段)
     */
    public static long[] filterShardingTable(String[] shardingTables, FilterType ft, long shardingIndex, boolean isDateType) {
        // Every name is parsed before the switch, so even eq and in_range need well-formed names,
        // although they ignore the list and return shardingIndex alone. Example with shards 0..3
        // and shardingIndex 2: ge keeps [2,3]; gt keeps [3], or [2,3] for dates; le keeps [0,1,2];
        // lt keeps [0,1], or [0,1,2] for dates.
        java.util.List<Long> indexies = getShardingIndexies(shardingTables);

        switch (ft) {
            case eq:
            case in_range:
                return new long[]{shardingIndex};

            case ge:
                // The loop iterates over a copy so that removing from indexies cannot break it.
                // remove gets a boxed Long rather than an int position, so it deletes the first
                // element equal to that value.
                for (long index : new java.util.ArrayList<Long>(indexies)) {
                    if (index < shardingIndex) {
                        indexies.remove(index);
                    }
                }
                break;

            case gt:
                // For date fields the boundary shard itself is kept, so gt behaves like ge here.
                // lt below does the same against le.
                if (isDateType) {
                    for (long index : new java.util.ArrayList<Long>(indexies)) {
                        if (index < shardingIndex) {
                            indexies.remove(index);
                        }
                    }
                } else {
                    for (long index : new java.util.ArrayList<Long>(indexies)) {
                        if (index <= shardingIndex) {
                            indexies.remove(index);
                        }
                    }
                }
                break;

            case le:
                for (long index : new java.util.ArrayList<Long>(indexies)) {
                    if (index > shardingIndex) {
                        indexies.remove(index);
                    }
                }
                break;

            case lt:
                if (isDateType) {
                    for (long index : new java.util.ArrayList<Long>(indexies)) {
                        if (index > shardingIndex) {
                            indexies.remove(index);
                        }
                    }
                } else {
                    for (long index : new java.util.ArrayList<Long>(indexies)) {
                        if (index >= shardingIndex) {
                            indexies.remove(index);
                        }
                    }
                }
                break;

            case not_eq:
            case not_in_range:
                // For non-date fields, only the first shard equal to shardingIndex is dropped. For
                // date fields nothing is removed and every shard stays.
                if (!isDateType) {
                    indexies.remove(shardingIndex);
                }
                break;
            // between_and, not_between_and, like and any other type not handled above end here
            // with a localized UnsupportedOperationException.
            default:
                throw new UnsupportedOperationException(
                        kd.bos.bundle.BosRes.get("bos-xdb", "FilterTypeUtil_1", "代码错误,不应跑到这里:FilterType={0}", ft));
        }

        // The surviving indexes keep the order of the input table names.
        long[] ret = new long[indexies.size()];
        int n = indexies.size();
        for (int i = 0; i < n; i++) {
            ret[i] = indexies.get(i);
        }
        return ret;
    }

    /**
     * Maps a key of the shard-key map to the string that filter values are compared against.
     */
    public static interface GetFieldKey {
        String getFieldKey(String key);
    }

    /**
     * The pattern is built one character at a time and has no escape syntax for the wildcards, so
     * a % or _ in the value always acts as a wildcard. String.matches must match the whole key,
     * because the pattern carries no anchors of its own.
     */
    private static String likeToRegex(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    /**
     * 在指定的分表集合中获取一个或多个分表下标(多个字段组合成分表索引)
     */
    public static long[] filterShardingTable(java.util.Map<String, Long> shardingKeyIndexMap, FilterType ft, String[] values, boolean isDateType, GetFieldKey gk) {
        // A set collects the indexes, so an index reached through several values or keys appears
        // once, and the returned order follows HashSet iteration. The switch runs once per value
        // and the result is the union over all values. An empty values array returns an empty
        // result without ever looking at ft.
        java.util.Set<Long> set = new java.util.HashSet<>(4);
        java.util.Set<java.util.Map.Entry<String, Long>> entrySet = shardingKeyIndexMap.entrySet();

        int dt;
        for (String value : values) {
            switch (ft) {
                case eq:
                case in_range:
                    for (java.util.Map.Entry<String, Long> entry : entrySet) {
                        if (value.equals(gk.getFieldKey(entry.getKey()))) {
                            set.add(entry.getValue());
                        }
                    }
                    break;

                case ge:
                    for (java.util.Map.Entry<String, Long> entry : entrySet) {
                        // Keys are compared with String.compareTo, which orders them
                        // lexicographically. For example "10" sorts before "9", so ge "9" does not
                        // include a key "10".
                        dt = gk.getFieldKey(entry.getKey()).compareTo(value);
                        if (dt >= 0) {
                            set.add(entry.getValue());
                        }
                    }
                    break;

                case gt:
                    for (java.util.Map.Entry<String, Long> entry : entrySet) {
                        dt = gk.getFieldKey(entry.getKey()).compareTo(value);
                        if (dt > 0) {
                            set.add(entry.getValue());
                        } else if (dt == 0 && isDateType) {
                            set.add(entry.getValue());
                        }
                    }
                    break;

                case le:
                    for (java.util.Map.Entry<String, Long> entry : entrySet) {
                        dt = gk.getFieldKey(entry.getKey()).compareTo(value);
                        if (dt <= 0) {
                            set.add(entry.getValue());
                        }
                    }
                    break;

                case lt:
                    for (java.util.Map.Entry<String, Long> entry : entrySet) {
                        dt = gk.getFieldKey(entry.getKey()).compareTo(value);
                        if (dt < 0) {
                            set.add(entry.getValue());
                        } else if (dt == 0 && isDateType) {
                            set.add(entry.getValue());
                        }
                    }
                    break;

                case not_eq:
                case not_in_range:
                    // Date fields keep every index. Otherwise each value adds every entry whose
                    // key differs from it, and because the results are unioned, an entry drops out
                    // only if its key equals every value. With values "a" and "b", the entry keyed
                    // "a" still comes in through "b".
                    if (isDateType) {
                        set.addAll(shardingKeyIndexMap.values());
                    } else {
                        for (java.util.Map.Entry<String, Long> entry : entrySet) {
                            if (!value.equals(gk.getFieldKey(entry.getKey()))) {
                                set.add(entry.getValue());
                            }
                        }
                    }
                    break;

                case like: {
                    // Turns SQL wildcards into a regex: "ab%" becomes "ab.*" and matches "abc". A
                    // key also matches when it contains the raw value. Other characters are
                    // matched literally in matches().
                    String cpValue = likeToRegex(value);
                    for (java.util.Map.Entry<String, Long> entry : entrySet) {
                        String likeValue = gk.getFieldKey(entry.getKey());
                        if (likeValue.contains(value) || likeValue.matches(cpValue)) {
                            set.add(entry.getValue());
                        }
                    }
                }
                break;

                // An entry is added only when its key neither contains the value nor fully matches
                // the pattern, the complement of like for a single value. Across several values
                // the results are unioned again.
                case not_like: {
                    String cpValue = likeToRegex(value);
                    for (java.util.Map.Entry<String, Long> entry : entrySet) {
                        String likeValue = gk.getFieldKey(entry.getKey());
                        if (!likeValue.contains(value) && !likeValue.matches(cpValue)) {
                            set.add(entry.getValue());
                        }
                    }
                }
                break;

                // This is reached only when values has at least one element, since the switch sits
                // inside the loop.
                default:
                    throw new UnsupportedOperationException(
                            kd.bos.bundle.BosRes.get("bos-xdb", "FilterTypeUtil_1", "代码错误,不应跑到这里:FilterType={0}", ft));
            }
        }

        long[] ret = new long[set.size()];
        int i = 0;
        for (Long v : set) {
            ret[i++] = v;
        }
        return ret;
    }

}
