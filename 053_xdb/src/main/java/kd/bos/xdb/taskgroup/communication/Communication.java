/*
 * Shared record of one task group run, written by the executor and read by its caller afterwards.
 * The state starts as RUNNING. Volatile fields and atomic counters keep the values visible across
 * threads, and the counters only grow.
 */
package kd.bos.xdb.taskgroup.communication;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.taskgroup.enums.State;

/**
 * What a task group run reports: its state, the error that failed it, the rows read and written.
 */
public class Communication {

	private volatile State state = State.RUNNING;
	private volatile Throwable throwable;
	private final AtomicLong readRecords = new AtomicLong();
	private final AtomicLong writeRecords = new AtomicLong();

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public long getReadRecords() {
		return readRecords.get();
	}

	public void incReadRecords(long n) {
		readRecords.addAndGet(n);
	}

	public long getWriteRecords() {
		return writeRecords.get();
	}

	public void incWriteRecords(long n) {
		writeRecords.addAndGet(n);
	}
}
