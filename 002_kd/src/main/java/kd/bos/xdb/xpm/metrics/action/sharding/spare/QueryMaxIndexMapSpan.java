/*
 * Records a sharding action span for a map table and the maximum sharding index read for it. Both
 * values are final.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.spare;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class QueryMaxIndexMapSpan extends ActionSpan implements ShardingSpan {
	private final String mapTable;
	private final long maxShardingIndex;

	public QueryMaxIndexMapSpan(String mapTable, long maxShardingIndex) {
		this.mapTable = mapTable;
		this.maxShardingIndex = maxShardingIndex;
	}

	public String getMapTable() {
		return mapTable;
	}

	public long getMaxShardingIndex() {
		return maxShardingIndex;
	}

	@Override
	public String toString() {
		// Labels the index, e.g. table t with maximum 7 gives "... t maxShardingIndex=7".
		return getSpanNameSegment() + ' ' + mapTable + " maxShardingIndex=" + maxShardingIndex;
	}

}
