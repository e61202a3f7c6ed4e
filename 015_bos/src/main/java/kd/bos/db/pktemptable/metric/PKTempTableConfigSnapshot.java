/*
 * Holds one reading of every db.temptable setting for the JMX view. The field initialisers fill
 * all fields in declaration order when an instance is built, and the getters only return those
 * values, so a snapshot never changes after construction. A later configuration change shows only
 * in a new instance, which PKTempTableMXBeanImpl.getConfig makes on each call.
 */
package kd.bos.db.pktemptable.metric;

import kd.bos.util.ConfigurationUtil;

/**
 * The PK temp table settings (db.temptable.*) as read when the snapshot is made.
 */
public class PKTempTableConfigSnapshot {

	/**
	 * Booleans and integers fall back to the default passed here when the key is unset; for
	 * example, an absent db.temptable.table_size yields 10.
	 */
	private final boolean metric = ConfigurationUtil.getBoolean("db.temptable.metric", false);
	private final boolean reuse = ConfigurationUtil.getBoolean("db.temptable.reuse", true);
	/**
	 * Integers are taken as configured with no range check, so a zero or negative setting is held
	 * and reported as it is.
	 */
	private final int tableSize = ConfigurationUtil.getInteger("db.temptable.table_size", 10);
	private final int maxTableSize = ConfigurationUtil.getInteger("db.temptable.max_table_size", 1000);
	private final int bigStringTableSize = ConfigurationUtil.getInteger("db.temptable.big_string_table_size", 2);
	private final int produceThreadCount = ConfigurationUtil.getInteger("db.temptable.produce_thread_count", 1);
	private final int reuseThreadCount = ConfigurationUtil.getInteger("db.temptable.reuse_thread_count", 1);
	/**
	 * The keys ending in _minute default to 60 here and to 1440 (24 hours) for
	 * table_clear_timeout_minute; the keys ending in _second default to 60.
	 */
	private final int tableUseTimeoutMinute = ConfigurationUtil.getInteger("db.temptable.table_use_timeout_minute", 60);
	private final int bigStringLength = ConfigurationUtil.getInteger("db.temptable.big_string_length", 255);
	private final int tableClearTimeoutMinute = ConfigurationUtil.getInteger("db.temptable.table_clear_timeout_minute", 1440);
	private final boolean mysqlUseMemoryEngine = ConfigurationUtil.getBoolean("db.temptable.mysql_use_memory_engine", false);
	private final boolean mysqlUseLoadInfile = ConfigurationUtil.getBoolean("db.temptable.mysql_use_load_infile", false);
	private final boolean tempWithIndex = ConfigurationUtil.getBoolean("db.temptable.with_index", true);
	private final boolean alwaysValid = ConfigurationUtil.getBoolean("db.temptable.always_valid", false);
	private final boolean logRuntimeException = ConfigurationUtil.getBoolean("db.temptable.log_runtime_exception", false);
	private final int logStackThreshold = ConfigurationUtil.getInteger("db.temptable.log_stack_threshold", 100000);
	private final boolean tableCreateWithPk = ConfigurationUtil.getBoolean("db.temptable.table_create_with_pk", true);
	/**
	 * drop_retry_timeout_minute (default 10) and drop_timeout_second (default 60) are separate
	 * keys, each read on its own.
	 */
	private final int dropRetryTimeoutMinute = ConfigurationUtil.getInteger("db.temptable.drop_retry_timeout_minute", 10);
	private final boolean sqlServerUseBulk = ConfigurationUtil.getBoolean("db.temptable.sql_server_use_bulk", false);
	/**
	 * tx_temptable_reuse defaults to true, while tx_temptable_maxsize (10) and
	 * tx_temptable_clean_threshold (10000) are read independently of it, so all three appear even
	 * when reuse is off.
	 */
	private final boolean txTempTableReuse = ConfigurationUtil.getBoolean("db.temptable.tx_temptable_reuse", true);
	private final int txTempTableMaxSize = ConfigurationUtil.getInteger("db.temptable.tx_temptable_maxsize", 10);
	private final int txTempTableCleanThreshold = ConfigurationUtil.getInteger("db.temptable.tx_temptable_clean_threshold", 10000);
	private final int dropTimeoutSecond = ConfigurationUtil.getInteger("db.temptable.drop_timeout_second", 60);
	private final int truncateTimeoutSecond = ConfigurationUtil.getInteger("db.temptable.truncate_timeout_second", 60);

	/**
	 * Every getter returns the field fixed at construction with no further lookup, so the getters
	 * of one snapshot give a consistent set of settings.
	 */
	public boolean isMetric() {
		return metric;
	}

	public boolean isReuse() {
		return reuse;
	}

	public int getTableSize() {
		return tableSize;
	}

	public int getMaxTableSize() {
		return maxTableSize;
	}

	public int getBigStringTableSize() {
		return bigStringTableSize;
	}

	public int getProduceThreadCount() {
		return produceThreadCount;
	}

	public int getReuseThreadCount() {
		return reuseThreadCount;
	}

	public int getTableUseTimeoutMinute() {
		return tableUseTimeoutMinute;
	}

	public int getBigStringLength() {
		return bigStringLength;
	}

	public int getTableClearTimeoutMinute() {
		return tableClearTimeoutMinute;
	}

	public boolean isMysqlUseMemoryEngine() {
		return mysqlUseMemoryEngine;
	}

	public boolean isMysqlUseLoadInfile() {
		return mysqlUseLoadInfile;
	}

	public boolean isTempWithIndex() {
		return tempWithIndex;
	}

	public boolean isAlwaysValid() {
		return alwaysValid;
	}

	public boolean isLogRuntimeException() {
		return logRuntimeException;
	}

	public int getLogStackThreshold() {
		return logStackThreshold;
	}

	public boolean isTableCreateWithPk() {
		return tableCreateWithPk;
	}

	public int getDropRetryTimeoutMinute() {
		return dropRetryTimeoutMinute;
	}

	public boolean isSqlServerUseBulk() {
		return sqlServerUseBulk;
	}

	public boolean isTxTempTableReuse() {
		return txTempTableReuse;
	}

	public int getTxTempTableMaxSize() {
		return txTempTableMaxSize;
	}

	public int getTxTempTableCleanThreshold() {
		return txTempTableCleanThreshold;
	}

	public int getDropTimeoutSecond() {
		return dropTimeoutSecond;
	}

	public int getTruncateTimeoutSecond() {
		return truncateTimeoutSecond;
	}
}
