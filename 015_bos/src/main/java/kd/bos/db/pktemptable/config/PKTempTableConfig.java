/*
 * Static boolean switches looked up through ConfigurationUtil with a fixed default, so an unset
 * key yields the value shown beside each method.
 */
package kd.bos.db.pktemptable.config;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings of the PK temp tables, read on every call.
 */
public class PKTempTableConfig {
	/**
	 * No instance is ever made; only the static methods are used.
	 */
	private PKTempTableConfig() {
	}

	/** db.table.variable.dm.enable (false): DM may take a table variable instead of a PK temp table. */
	public static boolean isDmEnableTableVariable() {
		return ConfigurationUtil.getBoolean("db.table.variable.dm.enable", false);
	}

	/** db.table.variable.oracle.enable (false): Oracle may take a table variable instead of a PK temp table. */
	public static boolean isOracleEnableTableVariable() {
		return ConfigurationUtil.getBoolean("db.table.variable.oracle.enable", false);
	}

	/** db.temptable.newversion (true): the console shows this part's PK temp table metrics, not the old pool's. */
	public static boolean isNewVersion() {
		return ConfigurationUtil.getBoolean("db.temptable.newversion", true);
	}
}
