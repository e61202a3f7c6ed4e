/*
 * Maps a database type to the operator that handles its primary-key temp tables, and falls back to
 * one common operator for any type that is not registered.
 */
package kd.bos.db.pktemptable.table;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBType;

/**
 * 获取tempTable操作方法
 */
public class PKTempTableOperatorFactory {
	/**
	 * Filled only in the static initializer and never changed after it, so get only reads the map.
	 */
	private static final Map<DBType, PKTempTableOperator> OPERATOR_CACHE = new HashMap<>(8);
	private static final PKTempTableOperator DEFAULT = new CommonPKTempTableOperator();

	static {
		OPERATOR_CACHE.put(DBType.MySQL, new MySQLPKTempTableOperator());
		OPERATOR_CACHE.put(DBType.PostgreSQL, new PostgreSqlPKTempTableOperator());
		OPERATOR_CACHE.put(DBType.Oracle, new OraclePKTempTableOperator());
		OPERATOR_CACHE.put(DBType.SQLServer, new SQLServerPKTempTableOperator());
		OPERATOR_CACHE.put(DBType.DM, new DMPKTempTableOperator());
		OPERATOR_CACHE.put(DBType.TDSQL, new TDSQLPKTempTableOperator());
		OPERATOR_CACHE.put(DBType.TiDB, new TiDBPKTempTableOperator());
		OPERATOR_CACHE.put(DBType.Vastbase, new VastbasePKTempTableOperator());
		OPERATOR_CACHE.put(DBType.YasDB, new YasDBPKTempTableOperator());
	}

	/**
	 * 根据数据源类型获取PKTempTableOperator
	 */
	public static PKTempTableOperator get(DBType dbType) {
		// HashMap.get returns null for an unregistered type such as KingBase and for a null
		// dbType, and both cases return DEFAULT.
		PKTempTableOperator operator = OPERATOR_CACHE.get(dbType);
		if (operator != null) {
			return operator;
		}
		return DEFAULT;
	}

	/**
	 * 获取默认的PKTempTableOperator
	 */
	public static PKTempTableOperator getDefault() {
		return DEFAULT;
	}
}
