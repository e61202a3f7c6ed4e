package kd.bos.dts.init.table;


/**
 * Reuses the parent's create and ALTER SQL (the snapshot rows carry fbusinesstype too). The
 * overrides below swap in this table name and key name.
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

}
