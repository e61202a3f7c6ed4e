/*
 * Static helpers for metric queries: parsing timestamps that end in a literal Z, rounding and
 * formatting numbers, building per-day index names for a time span, and checking dotted IPv4
 * strings. getIndices turns a start and end date into sorted, deduplicated prefix-plus-day names,
 * capped at Constant.SEARCH_RANGE_MAX. The methods are independent and share no mutable state;
 * date formatters that are not thread-safe are created per call.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.government.Constant;
import kd.bos.util.StringUtils;

public class MetricsUtils {

    /**
     * DateTimeFormatter is immutable, so one static instance serves all callers; the trailing Z is
     * matched as literal text, not read as a zone.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    // maximum search range in weeks
    private static final int MAX_RANGE = Integer.getInteger("monitor.log.maxSearchRange", 5);


    /**
     * Parses the string as a local date-time and converts it with the JVM default zone, so the
     * same text yields different instants on servers in different zones; a parse error propagates
     * as DateTimeParseException.
     */
    public static Date getDate(String date, boolean isEnd ){
        LocalDateTime time =  LocalDateTime.parse(date, formatter);
        if (isEnd) {
            LocalDateTime temp = time.plusWeeks(MAX_RANGE);
            time = time.isAfter(temp) ? temp : time;
        }
        Date dateNew = Date.from(time.atZone( ZoneId.systemDefault()).toInstant());
        return dateNew;
    }

    public static Date parseDate(String date)  {

        // Created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (StringUtils.isEmpty(date)) {
            throw new RuntimeException("Pares date error: The date is empty!");
        }
        try {
            // Unlike getDate, this reads the text as UTC, which matches the literal Z in the
            // pattern.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            return dateFormat.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException("Parser date error,", e);
        }
    }





    /**
     * Rounds half up for non-negative values by truncation and integer division. For 2.46,
     * (int)29.6 = 29 and 29/10 = 2; for 2.56, 30/10 = 3. Infinities map to 0.
     */
    public static int floatToInt(float f) {
        if (f == Double.POSITIVE_INFINITY || f == Double.NEGATIVE_INFINITY) {
            return 0;
        }
        return (int) (10*f+5)/10;
    }


    /**
     * Returns one name per calendar day from start's day to end's day inclusive, each name being
     * indexPre followed by yyyy-MM-dd in the default zone; a span touching three days yields three
     * names.
     */
    public static String[] getIndices(String indexPre, Date start, Date end) {

        Set<String> indices = new TreeSet<>();
        try {
            SimpleDateFormat indexDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTime(start);
            int year = sCalendar.get(Calendar.YEAR);
            int month = sCalendar.get(Calendar.MONTH);
            int day = sCalendar.get(Calendar.DATE);
            // set leaves the milliseconds as they were, so a start on the same day as end with
            // smaller millis can pass the before check and add that day twice; the TreeSet absorbs
            // the duplicate.
            sCalendar.set(year, month, day, 0, 0, 0);

            Calendar eCalendar = Calendar.getInstance();
            eCalendar.setTime(end);
            year = eCalendar.get(Calendar.YEAR);
            month = eCalendar.get(Calendar.MONTH);
            day = eCalendar.get(Calendar.DATE);
            eCalendar.set(year, month, day, 0, 0, 0);
            while (sCalendar.before(eCalendar)) {
                indices.add(indexPre + indexDateFormat.format(sCalendar.getTime()));
                sCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            // The end day is added after the loop, so a start equal to or later than end still
            // returns at least the end day's name.
            indices.add(indexPre + indexDateFormat.format(eCalendar.getTime()));


            // With a common prefix and zero-padded dates, the TreeSet's lexicographic order is
            // chronological, so skipping from the front keeps the most recent SEARCH_RANGE_MAX
            // days.
            if (indices.size() > Constant.SEARCH_RANGE_MAX) {
                indices = ImmutableSet.copyOf(Iterables.skip(indices, indices.size() - Constant.SEARCH_RANGE_MAX));

            }
        } catch (Exception e) {
            // On any error the names gathered so far are returned instead of an exception.
            return indices.toArray(new String[0]);
        }
        return indices.toArray(new String[0]);
    }

    /**
     * @param value     需要处理的值
     * @param formatter 格式要求字符串
     */
    public static String format(float value, String formatter) {
        DecimalFormat decimalFormat = null;
        if (StringUtil.isNotEmpty(formatter)) {
            decimalFormat = new DecimalFormat(formatter);

        } else {
            // The default pattern groups thousands and keeps at most one decimal, so in a locale
            // with comma grouping 1234.56f formats as 1,234.6 and 5.0f as 5.
            decimalFormat = new DecimalFormat("#,##0.#");
        }
        return decimalFormat.format(value);
    }

    public static boolean isValidIPAddress(String ipAddress) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            return false;
        }
        String ipAddressRegex = "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
        return Pattern.matches(ipAddressRegex, ipAddress);
    }


}
