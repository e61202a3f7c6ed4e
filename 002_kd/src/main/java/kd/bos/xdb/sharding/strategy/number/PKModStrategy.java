/*
 * Shards a table into mod physical tables by taking the hash of each key value modulo mod.
 * onInitConfig must run before getAllShardingTables(false), because it fills the table-name array
 * that call returns; shardingIndex needs only mod.
 */
package kd.bos.xdb.sharding.strategy.number;

import java.sql.SQLException;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * 分库分表策略：通过主键值的Hash值取模表名尾号的算法。
 * <p>
 * 注意：此类策略的限制，查询时sql中必须存在主键字面值的过滤。支持单个、多个值的过滤。
 * 否则将查询所有的表。
 *
 * @see kd.bos.xdb.sharding.sql.FilterType
 */
@Deprecated
public class PKModStrategy extends AbstractShardingStrategy {

    private final int mod;
    private String[] shardingTables;

    public PKModStrategy(int mod) {
        if (mod <= 1) {
            throw new IllegalArgumentException(BosRes.get("bos-xdb", "ModHashStrategy_0", "mod必须>1.", new Object[0]));
        }
        this.mod = mod;
    }

    @Override
    protected void onInitConfig() {
        String originalTable = config.getTable();
        // 分片表名，通过字符串拼接获得，无需实际创建
        shardingTables = new String[mod];
        TableName tn = TableName.of(originalTable);
        // Builds one table name for each bucket index from 0 to mod-1, named from the configured
        // table.
        for (int i = 0; i < mod; i++) {
            shardingTables[i] = tn.getShardingTable(i);
        }
    }

    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        long[] vs = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            // Filter types are ignored; each value yields its own index, so n values give n
            // indexes, possibly repeated.
            vs[i] = (HashCodeUtil.getHashCodeSingle(values[i]) % mod);
        }
        return vs;
    }

    @Override
    public boolean isExplicitFilter(FilterType filterType) {
        return FilterTypeUtil.isExplicit(filterType);
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        if (onlyExists) {
            try {
                // Asks the table manager for the physical tables that exist now and wraps a
                // SQLException as an unchecked exception; otherwise the same precomputed array is
                // returned on every call, so callers must not modify it.
                return XDBConfig.getTableManager().getShardingTable(config.getTable());
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        } else {
            return this.shardingTables;
        }
    }
}
