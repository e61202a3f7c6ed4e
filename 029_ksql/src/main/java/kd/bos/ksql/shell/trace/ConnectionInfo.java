/*
 * Stamps the open time at construction; lastStmtInfo is volatile, so other threads see its latest
 * value.
 */
package kd.bos.ksql.shell.trace;

/**
 * A connection open while tracing is on.
 */
public class ConnectionInfo {
	public final long openTime = System.currentTimeMillis();
	public volatile StatementInfo lastStmtInfo;
}
