/*
 * Hands out one BlinkingAWait, built when the class loads and shared by every caller.
 */
package kd.bos.db.blinking;

public class BlinkingAWaitFactory {

	private static final BlinkingAWait waitor = new BlinkingAWait();

	private BlinkingAWaitFactory() {
	}

	public static BlinkingAWait getBlinkingAWaitor() {
		return waitor;
	}
}
