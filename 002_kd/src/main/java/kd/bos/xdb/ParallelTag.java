/*
 * Labels one round of a parallel run for logging and counts finished rounds against a counter
 * shared by all rounds. The label has the form P<parallelId>#<roundCount>-<round>: parallelId 7,
 * round 2 of 4 gives P7#4-2.
 */
package kd.bos.xdb;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.sharding.sql.SQLInfo;

public class ParallelTag {

	private final int roundCount;
	/**
	 * Shared by every tag of one run, so each round's completion raises the same count.
	 */
	private final AtomicInteger completedCount;
	private final String tag;
	private boolean asSerialExecution = false;

	private SQLInfo sqlInfo;

	public ParallelTag(long parallelId, int round, int roundCount, AtomicInteger completedCount) {
		this.roundCount = roundCount;
		this.completedCount = completedCount;
		tag = "P" + parallelId + '#' + roundCount + '-' + round;
	}

	public String completeAndGetPercent() {
		synchronized (completedCount) {
			// Integer division truncates: the third of 4 rounds gives 3*100/4 = 75%, and the first
			// of 3 gives 33%. roundCount must be positive or the division throws.
			int c = completedCount.incrementAndGet() * 100 / roundCount;
			return c + "%";
		}
	}

	public void tagSerialExcution() {
		asSerialExecution = true;
	}

	public SQLInfo getSqlInfo() {
		return sqlInfo;
	}

	public void setSqlInfo(SQLInfo sqlInfo) {
		this.sqlInfo = sqlInfo;
	}

	@Override
	public String toString() {
		// Only the text changes; the label itself is kept, and serial mode appends a marker.
		if (asSerialExecution) {
			return tag + " serial execution ";
		}
		return tag;
	}

}
