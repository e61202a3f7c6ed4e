/*
 * Coordinates the upgrade tasks: hasFinish makes sure the t_dts_upgrade tracking table exists and
 * reports whether any task id is missing from it, and upgrade runs the missing tasks in
 * registration order while UpgraderStatus is marked as running.
 */
package kd.bos.dts.service.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.agent.UpgraderStatus;

public class Upgrader {

	private static List<Upgrade> allUpgraders = new ArrayList<Upgrade>();

	private static Map<String, Boolean> initedMap;

	static {
		// Order matters: duplicates are removed before the unique index is built, and the old
		// index is dropped before the new one is created.
		allUpgraders.add(new DeleteRepeatConfigData());
		allUpgraders.add(new DropDtsConfigUniqeIndex());
		allUpgraders.add(new CreateDtsConfigUniqeIndex());
		allUpgraders.add(new AlterConfigMappingFiledTo300());
		allUpgraders.add(new AlterSnaphotMappingFiledTo300());
		initedMap =  new ConcurrentHashMap<>(4);
	}

	private static Set<String> getAllTaskId() {
		Set<String> taskids = new HashSet<String>();
		allUpgraders.forEach(upgrader -> taskids.add(upgrader.getUpgradeTaskId()));
		return taskids;
	}

	/**
	 * Synchronized on the class, so only one upgrade pass runs at a time in this JVM; the
	 * unfinished set is read once up front.
	 */
	public synchronized static void upgrade() {
		Set<String> taskid = getUnfinishTask();
		if(taskid.isEmpty()) {
			return;
		}
		try {
			UpgraderStatus.status.begin();
			// Pauses three seconds after marking the upgrade as begun.
			LockSupport.parkNanos(1000_000_000L * 3);
				allUpgraders.forEach(updater -> {
					if (taskid.contains(updater.getUpgradeTaskId())) {
						updater.execute();
					}
				});
		} finally {
			UpgraderStatus.status.end();
		}
	}

	private static Set<String> getUnfinishTask() {
		Set<String> finished = new HashSet<String>(8);
		DataSet ds = DB.queryDataSet("getUnfinishTask", DBRoute.basedata, "select ftaskid from t_dts_upgrade");
		try {
			ds.forEach(row -> {
				String id = row.getString("ftaskid");
				finished.add(id);
			});
		} finally {
			ds.close();
		}
		Set<String> allIds = getAllTaskId();
		allIds.removeAll(finished);
		return allIds;
	}

	private static boolean hasTableInit() {
		return initedMap.getOrDefault(genKey(), false);
	}

	private static void initTable() {
		initedMap.computeIfAbsent(genKey(),k -> true);
	}
	
	/**
	 * Keys the table-init cache by account id, falling back to a fixed literal when no request
	 * context is bound.
	 */
	private static String genKey() {
		String preKey = "xxx";
		RequestContext rc = RequestContext.get();
		if (rc != null) {
			return rc.getAccountId();
		}
		return preKey;
	}

	public static boolean hasFinish() {
		// 库中不存在 t_dts_upgrade 表时新建
		if (!hasTableInit() && !DB.exitsTable(DBRoute.basedata, "t_dts_upgrade")) {
			DB.execute(DBRoute.basedata,"create table t_dts_upgrade(ftaskid NVARCHAR(66) not null,fdesc NVARCHAR(256),FID BIGINT DEFAULT 0 NOT NULL) ",new Object [] {});
			DB.execute(DBRoute.basedata,"EXEC P_ALTERPK 'PK_DTS_UPGRADE', 'T_DTS_UPGRADE', 'FID', '1'",new Object [] {});
		}
		initTable();
		return getUnfinishTask().isEmpty();
	}

}
