/*
 * Builds and runs the create, batch insert and drop statements for a PK temp table, timing create
 * and drop into PKTempTableMXBeanImpl; subclasses override only the column type or the create
 * statement.
 */
package kd.bos.db.pktemptable.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.metric.PKTempTableMXBeanImpl;
import kd.bos.db.temptable.pk.table.PKTempTableType;

/**
 * The operator of the databases that take standard SQL types (BIGINT, VARCHAR); the dialect
 * operators change only what differs.
 */
public class CommonPKTempTableOperator implements PKTempTableOperator {
	private static final String DIALECT = "/*dialect*/";

	@Override
	public void createTable(DBRoute dbRoute, String tableName, PKTempTableType type) {
		long start = System.currentTimeMillis();
		// If execute throws, nothing is recorded and the in-use count is not raised; the same
		// holds for drop.
		DB.execute(dbRoute, DIALECT + getCreateTableSql(tableName, type));
		PKTempTableMXBeanImpl.getInstance().tableCreated(System.currentTimeMillis() - start);
	}

	@Override
	public void insert(DBRoute dbRoute, String tableName, Collection<?> pks) {
		// An empty collection sends no statement at all.
		if (pks.isEmpty()) {
			return;
		}
		List<Object[]> params = new ArrayList<>(pks.size());
		for (Object pk : pks) {
			// Each key becomes a single-value parameter row and all rows go in one batch, so keys
			// 7 and 8 give two rows; a repeated key violates the primary key.
			params.add(new Object[] { pk });
		}
		DB.executeBatch(dbRoute, DIALECT + "INSERT INTO " + tableName + " (" + PK_COLUMN + ") VALUES (?)", params);
	}

	@Override
	public void dropTable(DBRoute dbRoute, String tableName) {
		long start = System.currentTimeMillis();
		DB.execute(dbRoute, DIALECT + "DROP TABLE " + tableName);
		PKTempTableMXBeanImpl.getInstance().tableDropped(System.currentTimeMillis() - start);
	}

	protected String getCreateTableSql(String tableName, PKTempTableType type) {
		// For PK_LONG and table T1 this gives CREATE TABLE T1 (FID BIGINT NOT NULL, PRIMARY KEY
		// (FID)).
		return "CREATE TABLE " + tableName + " (" + PK_COLUMN + " " + getColumnType(type) + " NOT NULL, PRIMARY KEY ("
				+ PK_COLUMN + "))";
	}

	protected String getColumnType(PKTempTableType type) {
		return type == PKTempTableType.PK_LONG ? "BIGINT" : "VARCHAR(255)";
	}
}
