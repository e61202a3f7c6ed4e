/*
 * Deprecated alias of DateHashModStrategy with the same constructor.
 */
package kd.bos.xdb.sharding.strategy.hash;

@Deprecated
public class DateHashStrategy extends DateHashModStrategy {

    public DateHashStrategy(String dateFormatPattern, int mod) {
        super(dateFormatPattern, mod);
    }

}
