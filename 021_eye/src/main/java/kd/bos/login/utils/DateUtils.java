/*
 * Static helpers that turn text into dates, turn dates into text and shift dates by seconds.
 * Parsing tries strict formatters one pattern at a time; formatting and shifting use the JVM's
 * default time zone.
 */
package kd.bos.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date parsing, formatting and arithmetic of the console.
 */
public class DateUtils {

    /**
     * Parses with the first pattern that fits the whole text.
     */
    public static Date parseDate(String text, String[] patterns) throws ParseException {
        for (String pattern : patterns) {
            // A new formatter is made per pattern because a SimpleDateFormat holds parse state and
            // must not be shared between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over, so the next pattern gets its chance.
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    public static Date parseDateTime(String text, String pattern) throws ParseException {
        return parseDate(text, new String[]{pattern});
    }

    /**
     * Formats with the pattern given first in args (yyyy-MM-dd HH:mm:ss by default).
     */
    public static String formatDate(Date date, Object[] args) {
        String pattern = args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : "yyyy-MM-dd HH:mm:ss";
        // A null date returns null, and no formatter is built.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date addSeconds(Date date, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTime();
    }
}
