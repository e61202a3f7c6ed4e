/*
 * Maps one hash of the sharding values onto ranges of int hash codes, each range owning a table
 * index. The builder collects range upper bounds in a sorted map and build() hands it to the
 * strategy. onInitConfig must call init() to flatten the map into arrays before shardingIndex can
 * route, and derives table names once from the indexes in bound order.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.HashCodeUtil;

public class ConsistentHashStrategy extends AbstractShardingStrategy {

    public static class ConsistentHashStrategyBuilder {

        public static ConsistentHashStrategyBuilder create() {
            return new ConsistentHashStrategyBuilder();
        }

        /**
         * Keyed by the exclusive upper bound of a hash range; the TreeMap keeps bounds ascending,
         * and a repeated bound replaces the earlier index.
         */
        private Map<Integer, Long> shardingIndexMap = new TreeMap<>();

        private int[] segs;
        private long[] indexes;
        private long lastIndex;

        private ConsistentHashStrategyBuilder() {

        }

        public ConsistentHashStrategyBuilder seg(int hashCode, long shardingIndex) {
            shardingIndexMap.put(hashCode, shardingIndex);
            return this;
        }

        /**
         * Splits up to Integer.MAX_VALUE into equal ranges: with segCount 4 the interval is
         * 536870911, so bounds 536870911, 1073741822, 1610612733 and 2147483644 get indexes from,
         * from+1, from+2 and from+3.
         */
        public ConsistentHashStrategyBuilder batchSplitMaxSeg(int segCount, long fromShardingIndex) {
            int interval = Integer.MAX_VALUE / segCount;
            for (int i = 0; i < segCount; i++) {
                shardingIndexMap.put((interval * (i + 1)), fromShardingIndex + i);
            }
            return this;
        }

        public ConsistentHashStrategy build() {
            return new ConsistentHashStrategy(this);
        }

        private void init() {
            Set<Integer> keySet = shardingIndexMap.keySet();
            // At least two distinct bounds are required.
            if (keySet.size() < 2) {
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "ConsistentHashStrategy_0", "一致性哈希段须设置2或以上。"));
            }

            segs = new int[keySet.size()];
            indexes = new long[keySet.size()];
            int i = 0;
            Iterator<Integer> iter = keySet.iterator();
            while (iter.hasNext()) {
                segs[i] = iter.next();
                indexes[i] = shardingIndexMap.get(segs[i]);
                i++;
            }
            // Hashes at or above the largest bound fall back to the last range's index.
            lastIndex = indexes[indexes.length - 1];
        }

        /**
         * Linear scan for the first bound strictly greater than hashCode; negative codes land in
         * the first range.
         */
        private long shardingIndex(int hashCode) {
            for (int i = 0; i < segs.length; i++)
                if (hashCode < segs[i]) {
                    return indexes[i];
                }
            return lastIndex;
        }
    }

    private String[] shardingTables;
    private ConsistentHashStrategyBuilder cs;

    private ConsistentHashStrategy(ConsistentHashStrategyBuilder cs) {
        this.cs = cs;
    }

    @Override
    protected void onInitConfig() {
        // Must run first: it fills the arrays read below and by shardingIndex.
        cs.init();

        String originalTable = config.getTable();
        shardingTables = new String[cs.indexes.length];
        TableName tn = TableName.of(originalTable);
        for (int i = 0; i < shardingTables.length; i++)
            shardingTables[i] = tn.getShardingTable(cs.indexes[i]);
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        // onlyExists asks the table manager for actual tables; otherwise the names computed in
        // onInitConfig are returned.
        if (onlyExists) {
            try {
                return XDBConfig.getTableManager().getShardingTable(config.getTable());
            }
            catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        return shardingTables;
    }

    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        // Filter types are ignored; one hash over all values picks exactly one table.
        int hashCode = HashCodeUtil.getHashCode(values);
        return new long[] {cs.shardingIndex(hashCode)};
    }

    @Override
    public boolean isExplicitFilter(FilterType filterType) {
        return FilterTypeUtil.isExplicit(filterType);
    }
}
