/*
 * A deliberate no-op that marks a dropped value or exception.
 */
package kd.bos.util;

/**
 * Marks a place where a value or an exception is dropped on purpose.
 */
public class DisCardUtil {

	public static void discard() {
		// nothing: the caller discards on purpose
	}
}
