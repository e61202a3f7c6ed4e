package kd.bos.dts.init.table;

import java.util.List;

/**
 * Reuses the parent's create SQL. The overrides below swap in this table name and key name.
 */
public class SyncConfigSnapshotInitTable extends SyncConfigInitTable {

	private static String tableName = "t_dts_syncconfigsnapshot";

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public String getPKConstraintName() {
		return "pk_dts_syncconfigsnapshot";
	}

	/**
	 * No ALTER statements run for the snapshot table.
	 */
	@Override
	public List<String> getAlterTableSql() {
		return null;
	}

}
