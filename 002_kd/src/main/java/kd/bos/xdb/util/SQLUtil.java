/*
 * Both methods append a parenthesised list of count question marks to the field name.
 */
package kd.bos.xdb.util;

/**
 * Builds IN conditions with one placeholder a value.
 */
public class SQLUtil {

	/**
	 * inSQL("fid", 3) gives "fid in (?,?,?)".
	 */
	public static String inSQL(String field, int count) {
		return field + " in " + placeholders(count);
	}

	public static String notInSQL(String field, int count) {
		return field + " not in " + placeholders(count);
	}

	private static String placeholders(int count) {
		// The capacity count*2+2 fits count marks, count-1 commas and both parentheses; count 0
		// yields "()".
		StringBuilder sb = new StringBuilder(count * 2 + 2).append('(');
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.append(')').toString();
	}
}
