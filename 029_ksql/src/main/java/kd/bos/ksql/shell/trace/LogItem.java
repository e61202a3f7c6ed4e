/*
 * A plain holder of public fields that the caller fills; toString turns them into one log message.
 */
package kd.bos.ksql.shell.trace;

import java.sql.Timestamp;

/**
 * One statement execution, as written to the connection log.
 */
public class LogItem {
	public String url;
	public String username;
	public String password;
	public String method;
	public Timestamp executeTime;
	public int dbType;
	public long transtimespan;
	public long timespan;
	public String ksql;
	public String dialect_sql;
	public int conn_id;
	public long bytes;
	public int updateCount;
	public String errorMessage;

	/** The password is left out. */
	@Override
	public String toString() {
		// For example, transtimespan 2 and timespan 15 print "translate 2ms, total 15ms". The ",
		// error" part appears only when errorMessage is non-null, and ksql and the dialect SQL
		// follow on lines of their own.
		return method + " [" + url + ", " + username + ", dbType " + dbType + ", conn " + conn_id + "] translate "
				+ transtimespan + "ms, total " + timespan + "ms, updateCount " + updateCount
				+ (errorMessage == null ? "" : ", error " + errorMessage) + "\nksql: " + ksql + "\nsql: " + dialect_sql;
	}
}
