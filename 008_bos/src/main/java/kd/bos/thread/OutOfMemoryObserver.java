/*
 * Remembers, process-wide, the stack text of the first out-of-memory error it is told about. The
 * field is volatile, so other threads that call hasOOM or getFirstOOMStack see it once it is
 * written.
 */
package kd.bos.thread;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Remembers that this JVM ran out of memory, and the stack of the first such error.
 */
public class OutOfMemoryObserver {

	private static volatile String firstOOMStack;

	public static void onOutOfMemory(OutOfMemoryError e) {
		// Later errors leave the first stack in place.
		if (firstOOMStack == null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			firstOOMStack = sw.toString();
		}
	}

	public static boolean hasOOM() {
		return firstOOMStack != null;
	}

	public static String getFirstOOMStack() {
		return firstOOMStack;
	}
}
