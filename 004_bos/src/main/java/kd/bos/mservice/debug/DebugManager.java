/*
 * Runs the given Callable directly on the calling thread and returns its result; the main-thread
 * and command-thread variants behave identically.
 */
package kd.bos.mservice.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

public class DebugManager {

	public static <T> T runAtDebugCmdThread(String threadId, Callable<T> threadRun, Supplier<String> fnSupplier) throws Exception {
		Exception ex =null;
		T res = null;
		try {
			res = threadRun.call();
		} catch(Exception e) {
			ex = e;
		}

		// The Exception is rethrown as the same object. Errors are not caught, so they propagate
		// straight from call().
		if (ex!=null) {
			throw ex;
		}
		return res;
	}

	public static <T> T runAtDebugMainThread(String threadId, Callable<T> threadRun, Supplier<String> fnSupplier) throws Exception {
		Exception ex =null;
		T res = null;
		try {
			res = threadRun.call();
		} catch(Exception e) {
			ex = e;
		}

		if (ex!=null) {
			throw ex;
		}
		return res;
	}
}
