/*
 * A call that does nothing, used only to mark places in the code for later checking.
 */
package kd.bos.xdb;

/**
 * A marker for work still to be checked; the note is for the reader and the call does nothing.
 */
public class Todo {

	public static void todo(String note) {
		// marker only
	}
}
