/*
 * Registry of Excel-style functions, filled once by a static block and keyed by lower-case name.
 * ExprParser fetches a definition with getFunDef, and Expr.Call passes it the evaluated arguments
 * through call. call returns null as soon as any argument is null, and only then runs the body.
 * The helpers str, num, cal and local convert arguments, so a value of the wrong kind fails with a
 * runtime exception rather than being coerced.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The Excel-style functions, by case-insensitive name. A null argument gives null.
 */
public class FunDef {

    /**
     * Written only during class initialization and read afterwards; keys are lower-case, which
     * getFunDef depends on.
     */
    private static final Map<String, FunDef> defs = new HashMap<>();

    static {
        reg("year", a -> cal(a[0]).get(Calendar.YEAR));
        // Calendar months count from 0, hence the +1; March gives 3.
        reg("month", a -> cal(a[0]).get(Calendar.MONTH) + 1);
        reg("day", a -> cal(a[0]).get(Calendar.DAY_OF_MONTH));
        reg("len", a -> str(a[0]).length());
        reg("now", a -> new Date());
        reg("date", a -> {
            Calendar c = Calendar.getInstance();
            c.clear();
            // The calendar is cleared first so the time of day is zero, and the month is shifted
            // to be 0-based; date(2024, 3, 15) is midnight of 15 March 2024 in the default time
            // zone.
            c.set(num(a[0]), num(a[1]) - 1, num(a[2]));
            return c.getTime();
        });
        reg("to_date", a -> {
            try {
                // The pattern defaults to yyyy-MM-dd, and a new SimpleDateFormat is made per call
                // because that class is not thread-safe; parse failures are rethrown as
                // IllegalArgumentException.
                return new SimpleDateFormat(a.length > 1 ? str(a[1]) : "yyyy-MM-dd").parse(str(a[0]));
            } catch (ParseException e) {
                throw new IllegalArgumentException("to_date: " + e.getMessage(), e);
            }
        });
        // dateadd(date, n[, unit]): unit "d" (default), "m" or "y"
        reg("dateadd", a -> {
            Calendar c = cal(a[0]);
            String unit = a.length > 2 ? str(a[2]).toLowerCase() : "d";
            // Only the first letter of unit matters: y picks years, m months, anything else days;
            // dateadd(d, 20) on 15 March 2024 gives 4 April 2024.
            int field = unit.startsWith("y") ? Calendar.YEAR : unit.startsWith("m") ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
            c.add(field, num(a[1]));
            return c.getTime();
        });
        // datedif(start, end[, unit]): whole days (default), months ("m") or years ("y")
        reg("datedif", a -> {
            LocalDate s = local(a[0]);
            LocalDate e = local(a[1]);
            String unit = a.length > 2 ? str(a[2]).toLowerCase() : "d";
            ChronoUnit u = unit.startsWith("y") ? ChronoUnit.YEARS : unit.startsWith("m") ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
            // ChronoUnit.between counts whole units and is negative when end precedes start;
            // 2024-01-31 to 2024-03-15 is 1 month, or 44 days.
            return (int) u.between(s, e);
        });
        // substr(text, start, len): start counts from 1
        reg("substr", a -> {
            String s = str(a[0]);
            // start is 1-based and clamped at 0; substr("kingdee", 2, 3) takes indexes 1 to 4,
            // giving "ing". A start past the end gives "", and a negative length gives "" through
            // max(start, end).
            int start = Math.max(0, num(a[1]) - 1);
            if (start >= s.length()) {
                return "";
            }
            int end = a.length > 2 ? Math.min(s.length(), start + num(a[2])) : s.length();
            return s.substring(start, Math.max(start, end));
        });
        reg("left", a -> {
            String s = str(a[0]);
            // The count is clamped to [0, length], so left("abc", 9) is "abc" and a negative count
            // gives "".
            return s.substring(0, Math.min(s.length(), Math.max(0, num(a[1]))));
        });
        reg("right", a -> {
            String s = str(a[0]);
            // right("kingdee", 3) starts at 7 - 3 = 4, giving "dee".
            return s.substring(s.length() - Math.min(s.length(), Math.max(0, num(a[1]))));
        });
        // replace(text, old, new), or replace(text, start, count, new) as in Excel
        reg("replace", a -> {
            String s = str(a[0]);
            // Three arguments replace every occurrence; four work by position, so
            // replace("abcdef", 2, 3, "X") keeps "a", drops "bcd" and gives "aXef".
            if (a.length == 3) {
                return s.replace(str(a[1]), str(a[2]));
            }
            int start = Math.min(s.length(), Math.max(0, num(a[1]) - 1));
            int end = Math.min(s.length(), start + num(a[2]));
            return s.substring(0, start) + str(a[3]) + s.substring(end);
        });
        reg("to_char", a -> {
            // Dates format with the pattern, defaulting to yyyy-MM-dd; numbers use DecimalFormat
            // only when a pattern is given; otherwise a BigDecimal prints without an exponent and
            // anything else uses toString.
            if (a[0] instanceof Date) {
                return new SimpleDateFormat(a.length > 1 ? str(a[1]) : "yyyy-MM-dd").format((Date) a[0]);
            }
            if (a[0] instanceof Number && a.length > 1) {
                return new DecimalFormat(str(a[1])).format(a[0]);
            }
            return a[0] instanceof BigDecimal ? ((BigDecimal) a[0]).toPlainString() : a[0].toString();
        });
    }

    private final String name;
    private final Function<Object[], Object> body;

    private FunDef(String name, Function<Object[], Object> body) {
        this.name = name;
        this.body = body;
    }

    private static void reg(String name, Function<Object[], Object> body) {
        defs.put(name, new FunDef(name, body));
    }

    public static FunDef getFunDef(String name) {
        return defs.get(name.toLowerCase());
    }

    public String getName() {
        return name;
    }

    Object call(Object[] args) {
        // Any null argument short-circuits to null before the body runs, which is why no body
        // tests for null.
        for (Object a : args) {
            if (a == null) {
                return null;
            }
        }
        return body.apply(args);
    }

    private static String str(Object o) {
        return o.toString();
    }

    private static int num(Object o) {
        // Numbers are truncated by intValue, so 2.9 gives 2; other values are parsed from their
        // trimmed text, so " 12 " gives 12, and non-numeric text throws NumberFormatException.
        return o instanceof Number ? ((Number) o).intValue() : new BigDecimal(o.toString().trim()).intValue();
    }

    private static Calendar cal(Object o) {
        Calendar c = Calendar.getInstance();
        // The cast requires a Date; text such as "2024-03-15" throws ClassCastException and has to
        // pass through to_date first.
        c.setTime((Date) o);
        return c;
    }

    private static LocalDate local(Object o) {
        // Copying into a plain java.util.Date avoids java.sql.Date, whose toInstant throws; using
        // the system zone keeps the day the same as the one cal reports.
        return new Date(((Date) o).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
