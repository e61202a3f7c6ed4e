/*
 * Keeps a per-thread stack of hints, linked through previous. Each constructor pushes itself as
 * current, and close restores the hint that was current before it. Hints must be closed in reverse
 * order of creation, as try-with-resources does. get returns null when no hint is open on the
 * thread.
 */
package kd.bos.xdb.temptable.pk;

import kd.bos.util.ThreadLocals;

final class PKTempTableHintImpl implements PKTempTableHint {
	
	private static ThreadLocal<PKTempTableHintImpl> current = ThreadLocals.create();
	private PKTempTableHintImpl previous;
	private final int threshold;
	
	static PKTempTableHint get() {
		return current.get();
	}
	
	static PKTempTableHint threshold(int threshold) {
		return new PKTempTableHintImpl(threshold);
	}
	
	static PKTempTableHint skip() {
		return new PKTempTableHintImpl(Integer.MAX_VALUE);
	}
	
	/**
	 * A threshold of zero or below becomes Integer.MAX_VALUE, the same as skip(). For example,
	 * threshold(0) and threshold(-5) both report MAX_VALUE.
	 */
	PKTempTableHintImpl(int threshold) {
		if(threshold <= 0) {
			threshold = Integer.MAX_VALUE;
		}
		this.threshold = threshold;
		this.previous = current.get();
		current.set(this);
	}
	
	@Override
	public void close() {
		current.set(this.previous);
	}

	@Override
	public int getThreshold() {
		return this.threshold;
	}
}
