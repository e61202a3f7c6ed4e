/*
 * insert needs the table made by createTable, and dropTable ends its life. In the implementations
 * shown, the table name is placed in the SQL text as given, while the keys are bound as
 * parameters.
 */
package kd.bos.db.pktemptable.table;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.table.PKTempTableType;

/**
 * 主键临时表操作: creates, fills and drops a PK temp table, a table with the one primary key column
 * FID that a query joins (FID IN (SELECT FID FROM table)) in place of a long IN list.
 * {@link PKTempTableOperatorFactory} gives the operator of a database type.
 */
public interface PKTempTableOperator {
	/** The one column of every PK temp table. */
	String PK_COLUMN = "FID";

	void createTable(DBRoute dbRoute, String tableName, PKTempTableType type);

	void insert(DBRoute dbRoute, String tableName, Collection<?> pks);

	void dropTable(DBRoute dbRoute, String tableName);
}
