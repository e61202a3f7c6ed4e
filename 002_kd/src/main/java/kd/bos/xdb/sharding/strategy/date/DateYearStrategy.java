/*
 * Shards by year, using the four-digit year as table index.
 */
package kd.bos.xdb.sharding.strategy.date;

/**
 * 按年份分表
 *
 */
public class DateYearStrategy extends BaseDateStrategy {

    public DateYearStrategy() {
        super("yyyy");
    }

}
