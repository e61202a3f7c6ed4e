/*
 * Date and text conversions with a SimpleDateFormat pattern that pass null through; bad text
 * throws ParseException.
 */
package kd.bos.kdtx.common.idemponent.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatDateToStr(Date date, String pattern) {
        // A new formatter each call, since SimpleDateFormat keeps mutable state and can't be
        // shared between threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date formatStrToDate(String str, String pattern) throws ParseException {
        return str == null ? null : new SimpleDateFormat(pattern).parse(str);
    }
}
