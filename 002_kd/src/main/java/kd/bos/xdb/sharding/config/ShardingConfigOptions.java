/*
 * Holds per-config sharding options: a row-range estimate that defaults to less10, the sharding
 * field and index defines, and lookups derived from them. Both define setters feed one shared set
 * of table:field keys that hasIndexDefine checks. setIndexDefines clears that set first, so index
 * defines must be set before sharding field defines for both kinds to be found.
 */
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ShardingConfigOptions {
	private DataRowsRange dataRowsRange = DataRowsRange.less10;
	private FieldDefine[] shardDefines;
	private IndexDefine[] indexDefines;
	/**
	 * Keys have the form table:field, built from each define's own table and field values without
	 * changing case.
	 */
	private final Set<String> indexDefineCache = new HashSet<>();
	private Map<String, FieldDefine> shardingFieldNameMap = Collections.emptyMap();
	private Set<String> indexNameSet = Collections.emptySet();
	private String dbRouteKey;

	public DataRowsRange getDataRowsRange() {
		return dataRowsRange;
	}

	public void setDataRowsRange(DataRowsRange dataRowsRange) {
		this.dataRowsRange = dataRowsRange;
	}

	public FieldDefine getShardingFieldDefines(String field) {
		// The lookup key is lowercased, while the map keys are the field names exactly as the
		// defines return them.
		return this.shardingFieldNameMap.get(field.toLowerCase());
	}

	public FieldDefine[] getShardDefines() {
		return shardDefines;
	}

	public void setShardingFieldDefines(FieldDefine[] shardingFieldDefines) {
		this.shardDefines = shardingFieldDefines;
		// The array must be non-null; if two defines share a field name, the later one wins in the
		// map.
		Map<String, FieldDefine> map = new HashMap<>(shardingFieldDefines.length);
		for (FieldDefine def : shardingFieldDefines) {
			indexDefineCache.add(def.getTable() + ':' + def.getField());
			map.put(def.getField(), def);
		}
		this.shardingFieldNameMap = Collections.unmodifiableMap(map);
	}
	
	public IndexDefine[] getIndexDefines() {
		return indexDefines;
	}
	
	public void setIndexDefines(IndexDefine[] indexDefines) {
		this.indexDefines = indexDefines;
		indexDefineCache.clear();
		if (indexDefines != null) {
			Set<String> set = new HashSet<>(3);
			for (IndexDefine def : indexDefines) {
				indexDefineCache.add(def.getTable() + ':' + def.getField());
				set.add(def.getField());
			}
			// Holds field names only, without the table, so the same field indexed on two tables
			// becomes one entry.
			indexNameSet = Collections.unmodifiableSet(set);
		} else {
			indexNameSet = Collections.emptySet();
		}
	}
	
	public boolean hasIndexDefine(String table, String field) {
		// Both parts are lowercased before the lookup; table T_A with field FID is looked up as
		// "t_a:fid".
		return indexDefineCache.contains(table.toLowerCase() + ':' + field.toLowerCase());
	}

	public Set<String> getIndexNameSet() {
		return indexNameSet;
	}

	public String getDbRouteKey() {
		return dbRouteKey;
	}

	public void setDbRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}
}
