/*
 * Only the create statement differs from the standard operator.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.temptable.pk.table.PKTempTableType;

/**
 * PostgreSQL and the databases built on it: the table is UNLOGGED, its short-lived rows are kept
 * out of the write-ahead log.
 */
public class PostgreSqlPKTempTableOperator extends CommonPKTempTableOperator {
	@Override
	protected String getCreateTableSql(String tableName, PKTempTableType type) {
		// Replaces the parent's leading "CREATE " (seven characters), giving CREATE UNLOGGED TABLE
		// name (...).
		return "CREATE UNLOGGED " + super.getCreateTableSql(tableName, type).substring("CREATE ".length());
	}
}
