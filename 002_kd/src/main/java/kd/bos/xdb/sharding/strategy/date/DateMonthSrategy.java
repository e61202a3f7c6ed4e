/*
 * Shards by month, using the yyyyMM number as table index.
 */
package kd.bos.xdb.sharding.strategy.date;

/**
 * 按月份分表
 *
 */
public class DateMonthSrategy extends BaseDateStrategy {

    public DateMonthSrategy() {
        super("yyyyMM");
    }

}
