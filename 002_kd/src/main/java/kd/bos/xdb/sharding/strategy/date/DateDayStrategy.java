/*
 * Shards by day, using the yyMMdd number as table index.
 */
package kd.bos.xdb.sharding.strategy.date;

public class DateDayStrategy extends BaseDateStrategy {

    public DateDayStrategy() {
        super("yyMMdd");
    }

}
