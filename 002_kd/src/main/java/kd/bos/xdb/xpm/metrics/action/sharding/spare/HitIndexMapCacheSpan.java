/*
 * Records a sharding action span for one map table together with a long result value. Both values
 * are fixed at construction.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.spare;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class HitIndexMapCacheSpan extends ActionSpan implements ShardingSpan {
	private final String mapTable;
	private final long ret;

	public HitIndexMapCacheSpan(String mapTable, long ret) {
		this.mapTable = mapTable;
		this.ret = ret;
	}

	public String getMapTable() {
		return mapTable;
	}

	public long getRet() {
		return ret;
	}

	@Override
	public String toString() {
		// Prints the name segment, the table and the result, separated by single spaces.
		return getSpanNameSegment() + ' ' + mapTable + ' ' + ret;
	}

}
