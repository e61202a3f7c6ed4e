/*
 * get answers null when no DBStat is set on this thread, and getSQLList hands out the live list
 * itself.
 */
package kd.bos.db.stat;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL statistics of the current thread: while one is set, DB records each SQL it routes.
 */
public class DBStat {

	private static final ThreadLocal<DBStat> current = new ThreadLocal<>();

	private final List<String> sqlList = new ArrayList<>();

	public static DBStat get() {
		return current.get();
	}

	public List<String> getSQLList() {
		return sqlList;
	}
}
