/*
 * Records a sharding action span for inserting one key with its long index into a map table. All
 * three values are final and read through getters.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.spare;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class InsertIndexMapSpan extends ActionSpan implements ShardingSpan {
	private final String mapTable;
	private final String key;
	private final long index;

	public InsertIndexMapSpan(String mapTable, String key, long index) {
		this.mapTable = mapTable;
		this.key = key;
		this.index = index;
	}

	public String getMapTable() {
		return mapTable;
	}

	public String getKey() {
		return key;
	}

	public long getIndex() {
		return index;
	}

	@Override
	public String toString() {
		// Labels the key and the index, e.g. table t, key a and index 3 give "... t key=a
		// index=3".
		return getSpanNameSegment() + ' ' + mapTable + " key=" + key + " index=" + index;
	}

}
