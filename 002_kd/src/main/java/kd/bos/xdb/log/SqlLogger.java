/*
 * Receives executed SQL with its parameters, plus free-form messages; log simply forwards to
 * logSQL.
 */
package kd.bos.xdb.log;

public interface SqlLogger {

	void logSQL(String sql, Object... params);
	
	void logMessage(String msg);
	
	@Deprecated
	default void log(String sql, Object... params) {
		logSQL(sql, params);
	}
	
}
