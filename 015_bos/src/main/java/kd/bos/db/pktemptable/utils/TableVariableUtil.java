/*
 * Decides whether table variables may be used, with overloads for two DBType enums, the xdb
 * datasource one and kd.bos.db.DBType, which follow different rules.
 */
package kd.bos.db.pktemptable.utils;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.xdb.datasource.DBType;

public class TableVariableUtil {
	private TableVariableUtil() {

	}

	/**
	 * The xdb overload also needs the DM switch in PKTempTableConfig, while the kd.bos.db overload
	 * below checks only the type.
	 */
	public static boolean isDMDbType(DBType dbType) {
		return dbType == DBType.dm && PKTempTableConfig.isDmEnableTableVariable();
	}

	public static boolean isDMDbType(kd.bos.db.DBType dbType) {
		return dbType == kd.bos.db.DBType.DM;
	}

	/**
	 * 判断是否允许使用表变量
	 */
	public static boolean allowUseTableVariable(DBType dbType) {
		if ((dbType == DBType.oracle && PKTempTableConfig.isOracleEnableTableVariable())
				|| (dbType == DBType.dm && PKTempTableConfig.isDmEnableTableVariable())) {
			return true;
		} else {
			// Types not allowed above fall back to the global system-property switch.
			return allowSetTableVariableParams(dbType);
		}
	}

	public static boolean allowSetTableVariableParams(DBType dbType) {
		// A missing property reads as false, so PostgreSQL and SQL Server stay off unless
		// db.table.variable.enable is set to true.
		boolean enable = Boolean.parseBoolean(System.getProperty("db.table.variable.enable", "false"));
		if (!enable) {
			return false;
		}
		if (dbType == DBType.postgresql || dbType == DBType.sqlserver) {
			return true;
		}
		return false;

	}

	/**
	 * 检查所有字符串字段的最大类型是否满足表变量的使用条件
	 */
	public static boolean enableStringMaxSize(long size) {
		int limitSize = Integer.getInteger("db.table.variable.string.maxsize", 50000);
		// The comparison is strict: with the default 50000, a size of 49999 passes and 50000
		// fails.
		return size < limitSize;
	}

	/**
	 * 判断是否允许使用表变量
	 */
	public static boolean allowUseTableVariable(kd.bos.db.DBType dbType) {
		// Oracle is allowed without the Oracle switch, unlike in the xdb overload.
		if ((dbType == kd.bos.db.DBType.Oracle)
				|| (dbType == kd.bos.db.DBType.DM && PKTempTableConfig.isDmEnableTableVariable())) {
			return true;
		} else {
			return false;
		}
	}
}
