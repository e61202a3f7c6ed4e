/*
 * Hashes the formatted date text instead of its time value; the parent takes the absolute value of
 * the summed hashes before the modulo.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 注意，本分表策略用于字段为时间类型的分表。
 * 不使用默认的getHashCode 函数， date2Long转为字符串，使用字符串的hashCode取模
 */
public class DateHashModStrategy extends DateModStrategy {

    public DateHashModStrategy(String dateFormatPattern, int mod) {
        super(dateFormatPattern, mod);
    }

    @Override
    protected long date2Long(Date date, SimpleDateFormat sdf) throws Exception {
        return sdf.format(date).hashCode();
    }
}
