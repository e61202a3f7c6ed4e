/*
 * Defines the table configuration table. The create statement has only the id and entity number,
 * and the guarded ALTER statements add FAPPID and FCLOUDID when those columns are absent.
 */
package kd.bos.dts.init.table;

import java.util.ArrayList;
import java.util.List;

public class TableConfigInitTable extends AbstractInitTable {

	private static String tableName = "t_dts_table_config";

	/**
	 * The overridable getTableName and getPKConstraintName run during construction, so any
	 * override must not read instance fields of a subclass.
	 */
	private String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + getTableName() + "') "
			+ "CREATE TABLE " + getTableName() + " (" + "FId BIGINT NOT NULL," + "fentitynumber NVARCHAR(36) DEFAULT(' ') NOT NULL,"
			+ "CONSTRAINT " + getPKConstraintName() + " PRIMARY KEY(FId)" + ");";
	private String alterTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '" + getTableName() + "' AND KSQL_COL_NAME IN ('{{clomn}}')) "
			+ " ALTER TABLE " + getTableName() + " ADD ({{clomn}} {{type}} );";

	@Override
	public String getCreateTableSql() {
		return createTableSql;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	public String getPKConstraintName() {
		return "pk_dts_table_config";
	}

	@Override
	public List<String> getAlterTableSql() {
		List<String> ls = new ArrayList<>();
		ls.add(getAlterSql("fappid", "NVARCHAR(50)"));
		ls.add(getAlterSql("fcloudid", "NVARCHAR(50)"));
		return ls;
	}

	/**
	 * Example: ("fappid", "NVARCHAR(50)") gives "... KSQL_COL_NAME IN ('FAPPID')) ALTER TABLE
	 * t_dts_table_config ADD (FAPPID NVARCHAR(50) );".
	 */
	private String getAlterSql(String column, String type) {
		column = column.toUpperCase();
		return alterTableSql.replaceAll("\\{\\{clomn\\}\\}", column).replaceAll("\\{\\{type\\}\\}", type);
	}

}
