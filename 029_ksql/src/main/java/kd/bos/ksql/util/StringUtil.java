/*
 * isEmpty is true for null or zero length, but false for blank text such as " ".
 */
package kd.bos.ksql.util;

/**
 * String helpers of the translator.
 */
public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
