/*
 * Routes rows by one date column: the date is formatted with a fixed digit pattern and that text,
 * read as a long, is the table index. Subclasses only supply the pattern, and shardingIndex turns
 * the first filter value into one index or, for range filters, the existing tables whose indexes
 * FilterTypeUtil selects.
 */
package kd.bos.xdb.sharding.strategy.date;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.KSQLTimePatternFormatter;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.sharding.strategy.map.DateTimeEdge;
import kd.bos.xdb.util.DateUtil;

public abstract class BaseDateStrategy extends AbstractShardingStrategy {

    /**
     * Must produce digits only, since calcIndex parses the formatted text with Long.parseLong.
     */
    protected final String dateFormatPattern;

    public BaseDateStrategy(String dateFormatPattern) {
        Objects.requireNonNull(dateFormatPattern);
        this.dateFormatPattern = dateFormatPattern;
    }

    @Override
    protected void onInitConfig() {
        String[] shardingFields = config.getShardingFields();
        // singleShardingField comes from the base class; the field list is read only to name the
        // columns in the error.
        if (!singleShardingField) {
            throw new IllegalArgumentException(
                "XDB only support one sharding field on Date or IDSequence type: " + Arrays.asList(shardingFields));
        }
    }

    @Override
    public boolean notValueExcludeSharding() {
        return true;
    }

    /**
     * A null date gives index 0. With pattern yyyyMM the index is the year times 100 plus the
     * month, so later months give larger indexes, which range filtering compares.
     */
    protected long calcIndex(Object value) {
        if (value == null)
            return 0;
        return Long.parseLong(DateUtil.getDateFormat(dateFormatPattern).format((Date)value));
    }

    /**
     * Hook for subclasses to turn the filter value into a Date; here it is returned unchanged.
     */
    protected Object getDateObj(Object value) {
        return value;
    }

    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        FilterType ft = filterTypes[0];
        // Strings matching the KSQL time pattern are replaced in the caller's array by their Date;
        // other strings stay as they are.
        if(values[0] instanceof String){
            KSQLTimePatternFormatter ksqlTimePatternFormatter = new KSQLTimePatternFormatter((String)values[0]);
            values[0] = ksqlTimePatternFormatter.isKSQLTimePattern() ? ksqlTimePatternFormatter.getKSQLTimePatternToDate():values[0];
        }
        Date dt = (Date)getDateObj(values[0]);
        // Strict bounds become inclusive ones on a date moved through DateTimeEdge, so only le or
        // ge reaches the index comparison.
        if (dt != null && (ft == FilterType.lt || ft == FilterType.gt)) {
            if (ft == FilterType.lt) {
                ft = FilterType.le;
                dt = DateTimeEdge.before(dt);
            } else {
                ft = FilterType.ge;
                dt = DateTimeEdge.after(dt);
            }
        }
        long index = calcIndex(dt);
        // Equality and in_range need a single table; other filter types are matched against
        // existing tables.
        if (ft == FilterType.eq || ft == FilterType.in_range) {
            return new long[] {index};
        }
        return FilterTypeUtil.filterShardingTable(getAllShardingTablesUseHintContext(true), ft, index, true);
    }

    @Override
    public boolean isExplicitFilter(FilterType filterType) {
        return filterType == FilterType.eq || filterType == FilterType.gt || filterType == FilterType.ge
            || filterType == FilterType.lt || filterType == FilterType.le || filterType == FilterType.between_and
            || filterType == FilterType.like;
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        try {
            return XDBConfig.getTableManager().getShardingTable(config.getTable());
        }
        catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
