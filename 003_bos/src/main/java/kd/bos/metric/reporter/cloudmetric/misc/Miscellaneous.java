/*
 * Offers a static argument check whose message names the parameter, e.g. "url cannot be null or
 * empty".
 */
package kd.bos.metric.reporter.cloudmetric.misc;

public class Miscellaneous {

	/**
	 * @throws IllegalArgumentException when value is null or empty
	 */
	public static void requireNotEmptyParameter(String value, String name) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(name + " cannot be null or empty");
		}
	}
}
