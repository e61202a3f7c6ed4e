/*
 * Generates time-ordered long ids for one worker and decodes them back into times and day ranges.
 * nextId is synchronized and keeps the last millisecond and sequence used. It waits out small
 * clock setbacks and used-up milliseconds instead of reusing a value.
 */
package kd.bos.id;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Long ids of one worker: 41 bits of milliseconds since {@link #EPOCH}, 10 bits of worker id and 12
 * bits of sequence within the millisecond.
 */
class IDGenner {

	/**
	 * 2019-01-01 00:00:00 UTC.
	 */
	static final long EPOCH = 1546300800000L;
	static final int WORKER_BITS = 10;
	static final int SEQUENCE_BITS = 12;
	/**
	 * Gives 1024 workers, ids 0 to 1023; TIME_SHIFT works out to 22 and SEQUENCE_MASK to 4095.
	 */
	static final int MAX_WORKER_COUNT = 1 << WORKER_BITS;
	private static final int TIME_SHIFT = WORKER_BITS + SEQUENCE_BITS;
	private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

	private final int workerId;
	/**
	 * The clock may go back this many ms before nextId throws; within it, nextId waits.
	 */
	private final long maxBackMs;
	private final String startupDesc;
	private final Date startTime = new Date();

	private long lastTimestamp = -1L;
	private long sequence = 0L;

	IDGenner(int workerId, long maxBackMs, String startupDesc) {
		if (workerId < 0 || workerId >= MAX_WORKER_COUNT) {
			throw new KDException(BosErrorCode.bosId, Resources.get(BosIdConstant.PROJECT_NAME, "IDGenner_0",
					"workerId {0} is outside 0..{1}", workerId, MAX_WORKER_COUNT - 1));
		}
		this.workerId = workerId;
		this.maxBackMs = maxBackMs;
		this.startupDesc = startupDesc;
	}

	synchronized long nextId() {
		long now = timeGen();
		if (now < lastTimestamp) {
			long offset = lastTimestamp - now;
			// Within the limit the wait ends at lastTimestamp, so the sequence below continues
			// instead of restarting and no id repeats.
			if (offset > maxBackMs) {
				throw new KDException(BosErrorCode.bosId, Resources.get(BosIdConstant.PROJECT_NAME, "IDGenner_1",
						"Clock moved back {0} ms, worker {1} refuses to generate ids", offset, workerId));
			}
			now = waitUntil(lastTimestamp);
		}
		if (now == lastTimestamp) {
			// Example: sequence 4095 plus one masks to 0, the sign that all 4096 ids of this
			// millisecond are taken.
			sequence = (sequence + 1) & SEQUENCE_MASK;
			// The millisecond is used up: wait for the next.
			if (sequence == 0) {
				now = waitUntil(lastTimestamp + 1);
			}
		} else {
			sequence = 0L;
		}
		lastTimestamp = now;
		// Example: worker 5, now EPOCH+1000 and sequence 0 give 1000<<22 | 5<<12 = 4194324480; the
		// 41 time bits keep ids positive for about 69 years.
		return ((now - EPOCH) << TIME_SHIFT) | ((long) workerId << SEQUENCE_BITS) | sequence;
	}

	private long waitUntil(long timestamp) {
		long now = timeGen();
		// Busy-waits, yielding the CPU between reads, and returns the first time at or past
		// timestamp.
		while (now < timestamp) {
			Thread.yield();
			now = timeGen();
		}
		return now;
	}

	long timeGen() {
		return System.currentTimeMillis();
	}

	Date getCreateTime(long id) {
		// The unsigned shift drops the worker and sequence bits, so 4194324480 gives 1000 ms after
		// EPOCH.
		return new Date((id >>> TIME_SHIFT) + EPOCH);
	}

	/**
	 * The ids of every worker created on the local calendar day of date.
	 */
	IDRange getIDRangeOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, 1);
		// Uses the default time zone; the bounds run from (midnight-EPOCH)<<22 to the next
		// midnight's value minus 1, covering every worker and sequence, and Calendar.add handles
		// days of 23 or 25 hours.
		return new IDRange((start - EPOCH) << TIME_SHIFT, ((c.getTimeInMillis() - EPOCH) << TIME_SHIFT) - 1);
	}

	String getDescription() {
		return "workerId=" + workerId + ", startTime="
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(startTime) + ", lastTimestamp=" + lastTimestamp
				+ " " + startupDesc;
	}
}
