/*
 * Read-only JMX attributes: four counts as plain longs, four cost maps keyed by statistic name,
 * and the settings object returned whole by getConfig.
 */
package kd.bos.db.pktemptable.metric;

import java.util.Map;

/**
 * The PK temp tables of this node over JMX: table counts, and the time taken (ms) to get, create,
 * drop and truncate a table as count, min, max, mean, p75, p95 and p99.
 */
public interface PKTempTableMXBean {

	long getReadyTableSize();

	long getUsingTableSize();

	long getToDropTableSize();

	long getToReuseTableSize();

	Map<String, Long> getGetTableCost();

	Map<String, Long> getCreateTableCost();

	Map<String, Long> getDropTableCost();

	Map<String, Long> getTruncateTableCost();

	PKTempTableConfigSnapshot getConfig();
}
