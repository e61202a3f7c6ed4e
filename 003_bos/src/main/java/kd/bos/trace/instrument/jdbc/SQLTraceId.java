/*
 * Prepends SQL hints, and optionally a per-request trace id comment, to SQL text before it runs.
 * The trace id is only added when the db.sql.withTraceId system property is true.
 */
package kd.bos.trace.instrument.jdbc;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.thread.ThreadTruck;
import kd.bos.util.hint.SQLHintUtils;

/**
 * aop for wrap sql
 */
final class SQLTraceId {
		
	private final static String dialect_prefix = "/*dialect*/";
	private final static int	dialectPrefixLength = dialect_prefix.length();
	private final static Pattern tracePattern = Pattern.compile("[a-zA-Z0-9]{1,16}");
	private final static boolean appendTraceId = Boolean.getBoolean("db.sql.withTraceId");

	static String wrapWithTraceId(String sql)
	{
		String wrapQingHint = SQLHintUtils.getWrapSQLHints();
		if(appendTraceId) {
			String traceId = getTraceId();
			// Without a trace id the SQL is returned untouched, so even the wrap hints are left
			// off.
			if(traceId == null || traceId.isEmpty()) {
				return sql;
			}
		
			boolean isDialect = false;
			sql = sql.trim();
			if(sql.startsWith(dialect_prefix)) {
				isDialect = true;
				sql = sql.substring(dialectPrefixLength);
				while(sql.startsWith(dialect_prefix)) {
					sql = sql.substring(dialectPrefixLength);
				}
			}
	
			// Only 1 to 16 ASCII letters or digits are allowed, since the id goes inside a SQL
			// comment.
			if(!tracePattern.matcher(traceId).matches()) {
				throw new IllegalArgumentException("uncorrect traceId: " + traceId);
			}
			
			if(isDialect)
			{
				return dialect_prefix + "/*+" + traceId + "*/" + wrapQingHint + sql;
			}
			else
			{
				return "/*+" + traceId + "*/" + wrapQingHint + sql;
			}
		} else {
			return wrapQingHint + sql;
		}
	}

	@SuppressWarnings("unchecked")
	static String getTraceId()
	{
		// The id comes from the "rcinfo" map held in ThreadTruck, if one is present.
		Map<String, String> rcinfo = (Map<String, String>) ThreadTruck.get("rcinfo");
		if(rcinfo == null) {
			return null;
		}
		
		return rcinfo.get("traceId");
	}
}
