/*
 * Lists the function names that can be translated, spelled as KSQL writes them, and resolves a
 * name written in any case to its constant.
 */
package kd.bos.ksql.function;

import java.util.Locale;

/**
 * The KSQL functions that have per-database translators.
 */
public enum KSQLFunctionType {
	ABS, ASCII, ACOS, ASIN, ATAN, ATN2, CEILING, COS, EXP, FLOOR, MOD, PI, LOG, LOG10, POWER, ROUND, SIGN, SQRT, TAN,
	CHAR, CHARINDEX, CONCAT, LEFT, RIGHT, SUBSTRING, LEN, LENGTH, LOWER, LCASE, LTRIM, TRIM, RTRIM, REPLACE, TOCHAR,
	TO_CHAR, CONVERT, UPPER, UCASE, CURTIME, CURDATE, DAYOFYEAR, DAYOFWEEK, DAYOFMONTH, MINUTE, MONTH, HOUR, YEAR, WEEK,
	SECOND, QUARTER, DAYNAME, MONTHNAME, DATEDIFF, DATETIMEADD, DATEADD, SIN, GETDATE, NOW, DATENAME, ADD_YEARS,
	ADD_MONTHS, ADD_SECONDS, ADD_MINUTES, ADD_HOURS, ADD_DAYS, DAYS_BETWEEN, MONTHS_BETWEEN, TO_DATE, TO_INTEGER, TO_INT,
	BLOB, TO_BLOB, TO_NUMBER, DEC, DECIMAL, TO_DECIMAL, NULLIF, ISNULL, TOVARCHAR, TO_VARCHAR, TO_NVARCHAR, TONVARCHAR,
	NATIVE_TYPE;

	/**
	 * Same as name(), so it returns the constant's upper-case spelling, such as TO_CHAR.
	 */
	public String getFunctionName() {
		return name();
	}

	/** The type of a function name in any case, or null when it has no translator. */
	public static KSQLFunctionType functionNameOf(String name) {
		if (name == null) {
			return null;
		}
		// valueOf throws for unknown names; catching that turns myfunc into null, while to_char
		// resolves to TO_CHAR. The English locale makes every i upper-case to I.
		try {
			return valueOf(name.toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
