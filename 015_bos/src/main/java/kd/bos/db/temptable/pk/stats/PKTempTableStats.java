/*
 * Holds counters as static AtomicLongs that callers read through the getters, and queries the db
 * registry table on demand. Nothing in this class changes the counters.
 */
package kd.bos.db.temptable.pk.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Counters of the old PK temp table pool on this node, and the tables registered per instance in
 * the db registry (T_PKTEMP_INSTANCE).
 */
public class PKTempTableStats {

	private static final String INSTANCE_TABLE = "T_PKTEMP_INSTANCE";
	private static final AtomicLong uncheck = new AtomicLong();
	private static final AtomicLong timeout = new AtomicLong();
	private static final AtomicLong unRelease = new AtomicLong();
	private static final AtomicLong borrowed = new AtomicLong();
	private static final AtomicLong released = new AtomicLong();
	private static final AtomicLong usedInPool = new AtomicLong();
	private static final AtomicLong poolTotal = new AtomicLong();
	/** instance id -> [crash times, table count] */
	private static final Map<String, Integer[]> crashNode = new ConcurrentHashMap<>();

	private PKTempTableStats() {
	}

	public static long getUncheck() {
		return uncheck.get();
	}

	public static long getTimeout() {
		return timeout.get();
	}

	public static long getUnRelease() {
		return unRelease.get();
	}

	public static long getBorrowed() {
		return borrowed.get();
	}

	public static long getReleased() {
		return released.get();
	}

	public static long getUsedInPool() {
		return usedInPool.get();
	}

	public static long getPoolTotal() {
		return poolTotal.get();
	}

	/**
	 * Returns the live map, not a copy, so callers see later updates and can change it.
	 */
	public static Map<String, Integer[]> getCrashNode() {
		return crashNode;
	}

	/**
	 * Rows of instanceId and tableNum; empty when the registry table is not there.
	 */
	public static List<Map<String, Object>> getPKTempInstanceInDB() {
		// Checking first keeps the query from failing on a database where the registry table was
		// never created.
		if (!DB.exitsTable(DBRoute.base, INSTANCE_TABLE)) {
			return new ArrayList<>();
		}
		// Rows are grouped by instance, so an instance with three registered tables gives one row
		// with tableNum 3.
		return DB.query(DBRoute.base, "SELECT FINSTANCEID, COUNT(1) FROM " + INSTANCE_TABLE + " GROUP BY FINSTANCEID", rs -> {
			List<Map<String, Object>> list = new ArrayList<>();
			while (rs.next()) {
				// String.valueOf turns a null instance id into "null", and Map.of builds an
				// immutable row that rejects null values.
				list.add(Map.of("instanceId", String.valueOf(rs.getString(1)), "tableNum", rs.getInt(2)));
			}
			return list;
		});
	}
}
