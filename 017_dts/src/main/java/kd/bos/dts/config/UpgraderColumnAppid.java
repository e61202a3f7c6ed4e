/*
 * Reports, per account, whether t_dts_table_config already has the fappid column. isUpgraded looks
 * up or creates the account's DtsUpgradedCache, which queries KSQL_USERCOLUMNS through
 * existColName on its first call only and caches the answer.
 */
package kd.bos.dts.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.NoShardingHint;

public class UpgraderColumnAppid {
	private final static Log log = LogFactory.getLog(UpgraderColumnAppid.class);

	static class DtsUpgradedCache {
		private boolean loaded = false;
		private boolean upgraded = false;

		public boolean isUpgraded() {
			// The result is kept after the first check, whether true or false, so a column added
			// later is not detected for that account.
			if(!loaded) {
				this.upgraded = existColName("t_dts_table_config", "fappid");
				loaded = true;
			}
			return upgraded;
		}
	}

	private static boolean existColName(String tableName, String colName) {
		// 不走分片，直接查询列是否存在
		String sql = NoShardingHint
				.genNoShardingSQL("SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME='" + tableName +
						"' AND KSQL_COL_NAME ='" + colName + "'");
		// Returns true as soon as one row matches the table and column name.
		return DB.query(DBRoute.base, sql, rs -> {
			if (rs.next()) {
				return true;
			}
			return false;
		});
	}

	private static final Map<String, DtsUpgradedCache> upgradMap = new ConcurrentHashMap<>();

	public static boolean isUpgraded() {
		String accountId = RequestContextInfo.get().getAccountId();
		return upgradMap.computeIfAbsent(accountId, key -> {
			return new DtsUpgradedCache();

		}).isUpgraded();

	}
}
