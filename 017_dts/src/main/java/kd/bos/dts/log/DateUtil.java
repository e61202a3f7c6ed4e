/*
 * Date helpers based on the JVM's default time zone.
 */
package kd.bos.dts.log;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * Today's time of day "HH:mm:ss" in milliseconds since the epoch.
	 */
	public static long getTimeMillis(String time) {
		// For "08:30:00" this gives today at 08:30 local time in epoch milliseconds; the text must
		// parse as ISO time, so "08:30" also works.
		return LocalDate.now().atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static Date getNowDayBegin() {
		return new Date(getTimeMillis("00:00:00"));
	}

	public static Date addDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Month ends roll over, so Jan 31 plus one day is Feb 1, and a negative count moves back.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}
}
