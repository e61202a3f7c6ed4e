/*
 * Supplies the create statement for the sync log table, with title, a 510-character log text, a
 * nullable NCLOB tag column, sync object and log time. It is guarded by a KSQL_USERTABLES
 * existence check, and there are no ALTER statements.
 */
package kd.bos.dts.init.table;

public class SyncLogInitTable extends AbstractInitTable {

	private static String tableName = "t_dts_log";

	/**
	 * getTableName is called during construction; it only returns the static name, so the string
	 * is complete here.
	 */
	private String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + getTableName() + "') "
			+ "CREATE TABLE " + getTableName() + " (" + "FId BIGINT NOT NULL," + "ftitle NVARCHAR(100) DEFAULT(' ') NOT NULL,"
			+ "fsynclog NVARCHAR(510) DEFAULT(' ') NOT NULL," + "fsynclog_tag NCLOB NULL," + "fsyncobject NVARCHAR(100) DEFAULT(' ') NOT NULL,"
			+ "flogtime NVARCHAR(100) DEFAULT(' ') NOT NULL," + "CONSTRAINT pk_dts_log PRIMARY KEY(FId)" + ");";

	@Override
	public String getCreateTableSql() {
		return createTableSql;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

}
