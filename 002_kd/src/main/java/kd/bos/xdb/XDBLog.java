/*
 * Formats executed SQL into tagged log messages and writes them to a pluggable SqlLogger, or to
 * the slf4j logger inherited from XDBLogable when none is set. Two static flags, kept in step with
 * live configuration, switch the logging on and decide whether bound parameters are appended.
 */
package kd.bos.xdb;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.log.SqlLogger;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.ArrayUtil;

public class XDBLog implements XDBLogable {
	private static SqlLogger sqlLogger;
	public static boolean enableShardingOutSQL = false;
	public static boolean logWithParameter = false;

	static {
		// The observers overwrite these flags whenever the configuration values change, so each
		// log call sees the current setting.
		ConfigurationUtil.observeBoolean("xdb.log.sharding", enableShardingOutSQL, v -> enableShardingOutSQL = v);
		ConfigurationUtil.observeBoolean("db.sql.out.withParameter", logWithParameter, v -> logWithParameter = v);
	}

	public static void setSqlLogger(SqlLogger sqlLogger) {
		XDBLog.sqlLogger = sqlLogger;
	}

	public static void logSharding(SQLInfo ss, boolean forManager) {
		logSharding(ss, forManager, null);
	}

	public static void logSharding(SQLInfo ss, boolean forManager, String appendMessage) {
		logSharding(ss, forManager, appendMessage, 0);
	}

	public static void logSharding(SQLInfo ss, boolean forManager, String appendMessage, long ms) {
		if (enableShardingOutSQL) {
			boolean managerSQL = forManager;
			// SQL that is neither sharded nor issued for the manager is logged only when XDBConfig
			// allows it.
			if (!ss.isShardingSQL() && !managerSQL) {
				if (!XDBConfig.get().isEnableLogNoShardingSQL()) {
					return;
				}
			}
			// The message is built only when one of the two sinks would accept it.
			if (sqlLogger != null || log.isInfoEnabled()) {
				String prefix;

				if (ss.isShardingSQL()) {
					prefix = "[Sharding-SQL]\n";

					ShardingHintContext ctx = ss.getShardingHintContext();
					if (ctx != null) {
						prefix += ctx.toString() + '\n';
					}
				} else {
					if (managerSQL) {
						prefix = "[Sharding-Manager-SQL]\n";
					} else {
						prefix = "[NoSharding-SQL]\n";
					}
				}

				// For example, a sharding SQL "select 1" with no hint context, no parameters and
				// ms of 12 becomes the tag line, the SQL line, then "#cost:12ms".
				StringBuilder sb = new StringBuilder(1024).append(prefix).append(ss.getSql());
				if (logWithParameter) {
					Object[] params = ss.getParams();
					if (params != null && params.length > 0) {
						sb.append('\n');
						sb.append(ArrayUtil.toParameterString(params));
					}
				}
				if (appendMessage != null) {
					sb.append('\n').append(appendMessage);
				}

				sb.append('\n');
				if (ms > 0) {
					sb.append("#cost:").append(ms).append("ms");
				}

				if (sqlLogger != null) {
					sqlLogger.logMessage(sb.toString());
				} else {
					log.info(sb.toString());
				}
			}
		}
	}
}
