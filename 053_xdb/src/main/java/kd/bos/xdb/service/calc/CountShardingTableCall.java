/*
 * Counts one shard table and keeps the original table name, so a caller collecting many results
 * can tell which sharded table each count belongs to.
 */
package kd.bos.xdb.service.calc;

import kd.bos.db.DBRoute;
import kd.bos.xdb.service.ActionUtil;

/**
 * Counts one shard table (or the prototype) of a sharded table; a missing table counts 0.
 */
public class CountShardingTableCall extends CountTableCall {

	private final String originalName;

	public CountShardingTableCall(DBRoute route, String shardTable, String originalName) {
		super(route, shardTable);
		this.originalName = originalName;
	}

	public String getOriginalName() {
		return originalName;
	}

	@Override
	public CountTableCall call() {
		// A negative result from countTableRecord is stored as 0.
		count = Math.max(0, ActionUtil.countTableRecord(route, shardTable));
		return this;
	}
}
