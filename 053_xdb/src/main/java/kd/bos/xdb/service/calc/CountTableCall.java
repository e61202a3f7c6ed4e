/*
 * A Callable for use with an executor. The subclass's call() fills in count and returns the call
 * itself, so a Future yields both the table and its count.
 */
package kd.bos.xdb.service.calc;

import java.util.concurrent.Callable;

import kd.bos.db.DBRoute;

/**
 * Counts the rows of one table; the call returns itself with the count set.
 */
public abstract class CountTableCall implements Callable<CountTableCall> {

	protected final DBRoute route;
	protected final String shardTable;
	/**
	 * Set by the subclass in call(); it stays 0 until call() has run.
	 */
	protected long count;

	protected CountTableCall(DBRoute route, String shardTable) {
		this.route = route;
		this.shardTable = shardTable;
	}

	public String getShardTable() {
		return shardTable;
	}

	public long getCount() {
		return count;
	}
}
