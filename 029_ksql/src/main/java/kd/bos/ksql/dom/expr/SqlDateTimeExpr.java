/*
 * Parses a date/time literal's text into integer fields at construction and can turn them back
 * into a java.util.Date. The text is split on runs of dashes, colons and spaces. Date parts are
 * read unless the type is TIME, and time parts unless it is DATE.
 */
package kd.bos.ksql.dom.expr;

/**
 * A date/time literal: {ts'...'}, {d'...'} or {t'...'}; timeType is -19000, -19001 or -19002.
 */
public class SqlDateTimeExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public static final int TIMESTAMP = -19000, DATE = -19001, TIME = -19002;

	private final int timeType;
	private int year, month, date, hour, minute, second;

	public SqlDateTimeExpr(int timeType, String text) {
		super(DATE_TIME);
		this.timeType = timeType;
		// Example: TIMESTAMP text 1-2-3 4:5:6.7 splits into 1, 2, 3, 4, 5 and 6.7, filling year
		// through second in that order.
		String[] parts = text.trim().split("[-: ]+");
		int i = 0;
		if (timeType != TIME) {
			year = Integer.parseInt(parts[i++]);
			month = Integer.parseInt(parts[i++]);
			date = Integer.parseInt(parts[i++]);
		}
		if (timeType != DATE) {
			// Missing time parts default to 0. A missing date part throws
			// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
			hour = i < parts.length ? Integer.parseInt(parts[i++]) : 0;
			minute = i < parts.length ? Integer.parseInt(parts[i++]) : 0;
			// Parsed as a double so fractional seconds are accepted; the cast drops the fraction,
			// so 6.7 becomes 6.
			second = i < parts.length ? (int) Double.parseDouble(parts[i]) : 0;
		}
	}

	public int timeType() {
		return timeType;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDate() {
		return date;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	/** The literal as a java.util.Date (local time zone; a time literal on 1970-01-01). */
	public java.util.Date getJavaDate() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// clear() zeroes the milliseconds and every other field, so only the values set below
		// remain.
		c.clear();
		if (timeType == TIME) {
			c.set(1970, 0, 1, hour, minute, second);
		} else {
			// Calendar months count from 0, hence month - 1.
			c.set(year, month - 1, date, hour, minute, second);
		}
		return c.getTime();
	}
}
