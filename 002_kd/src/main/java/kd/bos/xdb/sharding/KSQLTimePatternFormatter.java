/*
 * Parses a KSQL date/time literal such as {ts '2020-10-26 06:06:06'} once, in the constructor,
 * into year, month, day, hour, minute and second fields, and builds a Date from them on demand.
 * The text is cut into segments at spaces, quotes and the closing brace. The first segment picks
 * the d, t or ts form, and the rest are split on '-' and ':'. Text not wrapped in braces, or with
 * an unknown leading word, leaves the flag false and every field zero, without any error.
 */
package kd.bos.xdb.sharding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.xdb.exception.ExceptionUtil;

/**
 * KSQL时间格式解析器.
 * <p>KSQLTimeFormatPattern:
 * <ul>
 * <li>{d 'yyyy-MM-dd'}</li>
 * <li>{t 'HH:mm:ss'}</li>
 * <li>{ts 'yyyy-MM-dd HH:mm:ss'}</li>
 * </ul>
 */
public class KSQLTimePatternFormatter {

	/**
	 * Set as soon as a d, t or ts word is recognized. A parse failure after that throws out of the
	 * constructor, so no half-parsed object is returned.
	 */
	private boolean isKSQLTimePattern;
	
	private String ksqlTimePattern;
	
	private int year=0;

	private int month=0;

	private int day=0;
	
	private int hour=0;
	private int minute=0;
	private int second=0;

	/**
	 * Matched by index: 0 is the date form, 1 the time form and 2 the date-time form.
	 */
	private static final String[] wordKeys = {"d","t","ts"};
	public KSQLTimePatternFormatter(String ksqlTimePattern) {
		this.ksqlTimePattern = ksqlTimePattern;
		initFormat(ksqlTimePattern);
	}
	
	private void initFormat(String formatString) {
		char[] chars = formatString.trim().toCharArray();
		int length = chars.length;
		// Input that is empty after trimming, or that is not wrapped in braces, skips all parsing.
		if (length > 0) {
			List<String> segments = new ArrayList<>();
			if (chars[0] == '{' && chars[length - 1] == '}') {
				
				StringBuilder s = new StringBuilder(24);
				// Trace for "{ ts ' 2020-10-26 06:06:06 ' }": a blank or quote flushes nothing
				// while the buffer is empty, so the segments are [ts, 2020-10-26, 06:06:06]. The
				// loop runs through the final '}', so a token right before it is flushed too.
				for (int i = 1; i < length; i++) {
					char ch = chars[i];
					if (ch == ' ' || ch == '}' || ch == '\'') {
						String ad = s.toString();
						if (ad.trim().length() == 0) {
							continue;
						}
						segments.add(ad);
						s.setLength(0);
					} else {
						s.append(ch);
					}
				}
				if (segments.isEmpty()) {
					return;
				}
				// Lower-cased, so {TS '...'} is accepted as well.
				String wordType = segments.get(0).toLowerCase();
				// Missing segments (IndexOutOfBoundsException), non-numeric parts
				// (NumberFormatException) and the explicit throws below are all caught here and
				// rethrown with the full pattern text.
				try {
					if (wordKeys[0].equals(wordType)) {
						validateSegment(segments,wordType);
						isKSQLTimePattern = true;
						//{d 'yyyy-MM-dd'}
						String ymd = segments.get(1);
						String[] ymdSplit = ymd.split("-");
						// Only the number of parts is checked, not the ranges. With the lenient
						// calendar, month 13 later rolls over into January of the next year.
						if(ymdSplit.length != 3) {
							throw ExceptionUtil.asRuntimeException(new RuntimeException("Uncorrected KSQLTimeFormatPattern :"+ksqlTimePattern));
						}
						year = Integer.parseInt(ymdSplit[0]);
						month = Integer.parseInt(ymdSplit[1]);
						day= Integer.parseInt(ymdSplit[2]);
					}else if (wordKeys[1].equals(wordType)) {
						validateSegment(segments,wordType);
						isKSQLTimePattern = true;
						//{t 'HH:mm:ss'}
						String hms = segments.get(1);
						String[] hmsSplit = hms.split(":");
						if(hmsSplit.length != 3) {
							throw ExceptionUtil.asRuntimeException(new RuntimeException("Uncorrected KSQLTimeFormatPattern :"+ksqlTimePattern));
						}
						hour = Integer.parseInt(hmsSplit[0]);
						minute = Integer.parseInt(hmsSplit[1]);
						second= Integer.parseInt(hmsSplit[2]);
					}else if (wordKeys[2].equals(wordType)) {
						validateSegment(segments,wordType);
						isKSQLTimePattern = true;
						//{ts ' 2020-10-10 01:00:10 '}

						String ymd = segments.get(1);
						String[] ymdSplit = ymd.split("-");
						if(ymdSplit.length != 3) {
							throw ExceptionUtil.asRuntimeException(new RuntimeException("Uncorrected KSQLTimeFormatPattern :"+ksqlTimePattern));
						}
						year = Integer.parseInt(ymdSplit[0]);
						month = Integer.parseInt(ymdSplit[1]);
						day= Integer.parseInt(ymdSplit[2]);
						String hms = segments.get(2);
						String[] hmsSplit = hms.split(":");
						if(hmsSplit.length != 3) {
							throw ExceptionUtil.asRuntimeException(new RuntimeException("Uncorrected KSQLTimeFormatPattern :"+ksqlTimePattern));
						}
						hour = Integer.parseInt(hmsSplit[0]);
						minute = Integer.parseInt(hmsSplit[1]);
						second= Integer.parseInt(hmsSplit[2]);
					}
				} catch (Exception e) {
					throw ExceptionUtil.asRuntimeException("Uncorrected KSQLTimeFormatPattern :"+ksqlTimePattern,e);
				}
			}
		}
	}

	/**
	 * Rejects extra segments: d and t allow two and ts allows three, so {d '2020-01-01' x} fails.
	 * Too few segments are caught later by the get calls.
	 */
	private void validateSegment(List<String> segments,String wordType) {
		switch (wordType) {
		case "d":
		case "t":
			if (segments.size() > 2) {
				throw ExceptionUtil.asRuntimeException(new RuntimeException("Uncorrected KSQLTimeFormatPattern :"+ksqlTimePattern));
			}
			break;
		case "ts":
			if (segments.size() > 3) {
				throw ExceptionUtil.asRuntimeException(new RuntimeException("Uncorrected KSQLTimeFormatPattern :"+ksqlTimePattern));
			}
			break;
		default:
			throw ExceptionUtil.asRuntimeException(new RuntimeException("Uncorrected KSQLTimeFormatPattern :"+ksqlTimePattern));
		}
	}

	public boolean isKSQLTimePattern() {
		return isKSQLTimePattern;
	}

	/**
	 * 转换为时间.
	 */
	public Date getKSQLTimePatternToDate() {
		// Uses the default time zone. For the t form, or for an unparsed pattern, the date fields
		// stay zero and the lenient calendar normalizes them as they are.
		Calendar cale = Calendar.getInstance();
		// 月份是从0开始的
		cale.set(year, month - 1, day, hour, minute, second);
		// Clears the milliseconds left from the current time taken by getInstance, so equal
		// patterns give equal Dates.
		cale.set(Calendar.MILLISECOND, 0);
		return cale.getTime();
	}
	
	/**
	 * Prints the Date parsed from a sample ts literal padded with extra spaces.
	 */
	public static void main(String[] args) {
		KSQLTimePatternFormatter k = new KSQLTimePatternFormatter(" { ts ' 2020-10-26 06:06:06 ' } ");
		System.out.println(k.getKSQLTimePatternToDate());
	}
}
