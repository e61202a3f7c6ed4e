/*
 * Holds one immutable event of a span: its text and the wall-clock millisecond it was recorded at,
 * as InnerSpan.logEvent creates it.
 */
package kd.bos.trace.core;

/**
 * An event logged on a span, such as "cs" or "sr", with its time in milliseconds.
 */
public class Log {

	private final long timestamp;
	private final String event;

	public Log(long timestamp, String event) {
		this.timestamp = timestamp;
		this.event = event;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getEvent() {
		return event;
	}
}
