/*
 * Polls a condition every 50 ms until it holds or the timeout passes, for tests that wait on
 * background threads.
 */
package kd.bos.trace;

import java.util.function.BooleanSupplier;

/** Test helper: waits for work done by background reporter threads. */
public final class Wait {

	public static boolean until(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		// One last check after the deadline, so a condition that became true during the final
		// sleep still counts.
		return condition.getAsBoolean();
	}
}
