/*
 * Fixes the SQL and the start time at construction; closedTime stays 0 until a caller sets it.
 */
package kd.bos.ksql.shell.trace;

/**
 * The last statement run on a traced connection.
 */
public class StatementInfo {
	public final String sql;
	public final long startTime = System.currentTimeMillis();
	public long closedTime;

	public StatementInfo(String sql) {
		this.sql = sql;
	}
}
