/*
 * Creates the five DTS tables in list order, only when the system property dts.tableinit.enable is
 * true. Each table's own per-account memo keeps repeat calls from rerunning its SQL.
 */
package kd.bos.dts.init.table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.datasync.DtsExcludeSyncContext;

public class TableInitialize {
	private static final List<AbstractInitTable> tables = new ArrayList<>();
	static {
		tables.add(new SyncConfigSnapshotInitTable());
		tables.add(new SyncLogInitTable());
		tables.add(new SycnKsqlLogInitTable());
		tables.add(new SyncConfigInitTable());
		tables.add(new TableConfigInitTable());
	}

	public static void initTable() {
		if (Boolean.getBoolean("dts.tableinit.enable")) {
			// The context opens before any table work and closes through try-with-resources even
			// when an initTable call throws. Such an exception skips the tables after it.
			try(DtsExcludeSyncContext context = DtsExcludeSyncContext.create()){
				tables.forEach(table -> {
				   table.initTable();
				});
			}
		}
	}

}
