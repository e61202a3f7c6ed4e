/*
 * Records a sharding action span for a like-query on a map table. It holds the like-keys of the
 * query and the key-to-index map that came out of it, and stores the array and the map as passed.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.spare;

import java.util.Arrays;
import java.util.Map;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class QueryLikeIndexMapSpan extends ActionSpan implements ShardingSpan {
	private final String mapTable;
	private final Object[] likeKeys;
	private final Map<String, Long> keyIndexMap;

	public QueryLikeIndexMapSpan(String mapTable, Object[] likeKeys, Map<String, Long> keyIndexMap) {
		this.mapTable = mapTable;
		this.likeKeys = likeKeys;
		this.keyIndexMap = keyIndexMap;
	}

	public String getMapTable() {
		return mapTable;
	}

	public Object[] getLikeKeys() {
		return likeKeys;
	}

	public Map<String, Long> getKeyIndexMap() {
		return keyIndexMap;
	}

	@Override
	public String toString() {
		// Prints the counts before the contents, e.g. two keys and one entry give "likeKeys(2)=[a,
		// b], keyIndexMap(1)={a=1}". The table name is left out, and both the array and the map
		// must be non-null when this runs.
		return getSpanNameSegment() + " likeKeys(" + likeKeys.length + ")=" + Arrays.toString(likeKeys)
				+ ", keyIndexMap(" + keyIndexMap.size() + ")=" + keyIndexMap;
	}

}
