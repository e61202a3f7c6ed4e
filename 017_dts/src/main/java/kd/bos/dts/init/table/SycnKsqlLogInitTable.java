/*
 * Supplies the create statement for the KSQL log table: id key, SQL text up to 2000 characters and
 * log time, guarded by a KSQL_USERTABLES existence check so repeat runs do nothing. There are no
 * ALTER statements.
 */
package kd.bos.dts.init.table;

public class SycnKsqlLogInitTable extends AbstractInitTable {

	private static final String TABLE_NAME = "t_dts_ksql_log";

	private String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + TABLE_NAME + "') "
			+ "CREATE TABLE " + TABLE_NAME + " (" + "FId BIGINT NOT NULL," + "fsql NVARCHAR(2000) DEFAULT(' ') NOT NULL,"
			+ "flogtime NVARCHAR(100) DEFAULT(' ') NOT NULL," + "CONSTRAINT pk_dts_ksql_log PRIMARY KEY(FId)" + ");";

	@Override
	public String getCreateTableSql() {
		return createTableSql;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
