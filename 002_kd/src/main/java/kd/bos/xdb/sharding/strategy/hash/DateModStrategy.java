/*
 * Picks one of mod tables by summing a long derived from each Date value and taking the absolute
 * remainder. onInitConfig names the tables by index 0 to mod-1, and subclasses change only
 * date2Long.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.DateUtil;

/**
 * 注意，本分表策略用于字段为时间类型的分表。
 * 不使用默认的getHashCode 函数， date2Long用日期时间的long值取模。
 */
public class DateModStrategy extends AbstractShardingStrategy {

    private final int mod;
    private final String dateFormatPattern;
    private String[] shardingTables;

    public DateModStrategy(String dateFormatPattern, int mod) {
        // A mod of 1 or less is rejected, so there are at least two tables.
        if (mod <= 1)
            throw new IllegalArgumentException("mod value incorrect(<=1): " + mod);
        this.mod = mod;
        this.dateFormatPattern = dateFormatPattern;
    }

    @Override
    protected void onInitConfig() {
        String originalTable = config.getTable();
        shardingTables = new String[mod];
        TableName tn = TableName.of(originalTable);
        for (int i = 0; i < mod; i++)
            shardingTables[i] = tn.getShardingTable(i);
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        if (onlyExists) {
            try {
                return XDBConfig.getTableManager().getShardingTable(config.getTable());
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        } else {
            return shardingTables;
        }
    }

    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        // Each value adds its date2Long; any exception, such as from a null or non-Date value,
        // adds 1 instead. Example: contributions 10 and 7 with mod 4 give 17 % 4 = 1.
        long valueForMod = 0L;
        SimpleDateFormat sdf = DateUtil.getDateFormat(dateFormatPattern);
        for (int i = 0; i < values.length; i++) {
            try {
                valueForMod += date2Long((Date) values[i], sdf);
            } catch (Exception e) {
                valueForMod += 1l;
            }
        }
        return new long[] {Math.abs(valueForMod) % mod};
    }

    /**
     * 时间转long，被子类覆盖，用于取模。
     * @param date  日期时间参数
     * @param sdf 日期时间格式化对象
     * @return
     * @throws Exception
     */
    protected long date2Long(Date date, SimpleDateFormat sdf) throws Exception {
        // Formatting then parsing drops date parts finer than the pattern, so every instant within
        // one formatted period yields the same millisecond value and the same table.
        return sdf.parse(sdf.format(date)).getTime();
    }

    @Override
    public boolean isExplicitFilter(FilterType filterType) {
        return FilterTypeUtil.isExplicit(filterType);
    }

}
