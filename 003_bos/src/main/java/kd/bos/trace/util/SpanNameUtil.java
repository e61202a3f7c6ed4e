/*
 * Cuts span names to at most MAX_NAME_LENGTH characters; a 60-character name keeps its first 50.
 */
package kd.bos.trace.util;

/**
 * Keeps span names short.
 */
public class SpanNameUtil {

	static final int MAX_NAME_LENGTH = 50;

	/**
	 * The first 50 characters of the name; null stays null.
	 */
	public static String shorten(String name) {
		if (name == null || name.length() <= MAX_NAME_LENGTH) {
			return name;
		}
		return name.substring(0, MAX_NAME_LENGTH);
	}
}
