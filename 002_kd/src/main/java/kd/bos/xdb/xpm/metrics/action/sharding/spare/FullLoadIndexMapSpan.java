/*
 * Records one full load of a map table as a sharding action span. It keeps the table name and the
 * loaded key-to-index map, both as passed to the constructor, and exposes them through getters.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.spare;

import java.util.Map;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingSpan;

public final class FullLoadIndexMapSpan extends ActionSpan implements ShardingSpan {
	private final String mapTable;
	private final Map<String, Long> keyIndexMap;

	public FullLoadIndexMapSpan(String mapTable, Map<String, Long> keyIndexMap) {
		this.mapTable = mapTable;
		this.keyIndexMap = keyIndexMap;
	}

	public String getMapTable() {
		return mapTable;
	}

	public Map<String, Long> getKeyIndexMap() {
		return keyIndexMap;
	}

	@Override
	public String toString() {
		// Prints the span name segment, a space, then the table name followed directly by the
		// map's own toString with no separator, e.g. table t and map {a=1} give "... t{a=1}".
		return getSpanNameSegment() + ' ' + mapTable + keyIndexMap;
	}

}
