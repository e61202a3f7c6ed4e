/*
 * Defines the sync configuration table. The create statement holds the status, enable flag,
 * entity, destination, fields, timing, region and mapping-rule columns, and two guarded ALTER
 * statements add FTABLES and FBUSINESSTYPE. Subclasses override getTableName and
 * getPKConstraintName to reuse the same layout under another name.
 */
package kd.bos.dts.init.table;

import java.util.ArrayList;
import java.util.List;

public class SyncConfigInitTable extends AbstractInitTable {

	private static String tableName = "t_dts_datasyncconfig";

	/**
	 * These initialisers call the overridable getTableName and getPKConstraintName while the
	 * object is being built, so an override may only return statics or constants, never its own
	 * instance fields, which are still unset here.
	 */
	private String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + getTableName() + "') "
			+ "CREATE TABLE " + getTableName() + " (" + "FId BIGINT NOT NULL," + "fstatus NVARCHAR(100) DEFAULT(' ') NOT NULL,"
			+ "fenable varchar(1) default('0') NOT NULL," + "fentitynumber NVARCHAR(36) DEFAULT(' ') NOT NULL,"
			+ "fdestinationtype NVARCHAR(30) DEFAULT(' ') NOT NULL," + "fentityfields NVARCHAR(100) DEFAULT(' ') NOT NULL,"
			+ "ftimingsequence NVARCHAR(100) DEFAULT(' ') NOT NULL," + "fregion NVARCHAR(100) DEFAULT(' ') NOT NULL,"
			+ "fmappingrule NVARCHAR(100) DEFAULT(' ') NOT NULL," + "CONSTRAINT " + getPKConstraintName() + " PRIMARY KEY(FId)"
			+ ");";
	/**
	 * Template in which {{clomn}} and {{type}} are replaced per column; the KSQL_USERCOLUMNS check
	 * skips the ALTER when the column already exists.
	 */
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
		return "pk_dts_datasyncconfig";
	}

	@Override
	public List<String> getAlterTableSql() {
		List<String> ls = new ArrayList<>();
		ls.add(getAlterSql("ftables", "NVARCHAR(500)"));
		ls.add(getAlterSql("fbusinesstype", "NVARCHAR(50)"));
		return ls;
	}

	/**
	 * Example: ("ftables", "NVARCHAR(500)") gives "... KSQL_COL_NAME IN ('FTABLES')) ALTER TABLE
	 * t_dts_datasyncconfig ADD (FTABLES NVARCHAR(500) );". replaceAll treats "$" and "\" in the
	 * replacement specially, so column and type must not contain them.
	 */
	private String getAlterSql(String column, String type) {
		column = column.toUpperCase();
		return alterTableSql.replaceAll("\\{\\{clomn\\}\\}", column).replaceAll("\\{\\{type\\}\\}", type);
	}

}
