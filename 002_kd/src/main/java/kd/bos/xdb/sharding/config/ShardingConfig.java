/*
 * Describes one sharded table and offers static factories for building configs. table builds a
 * MainTableConfig, optionally as a mock that skips strategy initialization. childrenTable builds a
 * ChildrenTableConfig joined to a parent config through a join field and a parent field.
 */
package kd.bos.xdb.sharding.config;

import java.util.Map;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public interface ShardingConfig {
	String getEntitynumber();

	String getName();

	int getLevel();

	String[] getShardingFields();

	boolean isIndexPK();

	void setIndexPK(boolean indexPK);

	String getTable();

	ShardingStrategy getShardingStrategy();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	<T> T getAttribute(String key);

	<T> void setAttribute(String key, T att);

	Map<String, ShardingConfig> getChildrenConfigMap();

	ShardingConfigOptions getOptions();

	static ShardingConfig table(String entityNumber, String name, String table, FieldDefine[] shardingFieldDefines,
			ShardingStrategy shardingStrategy, DataRowsRange dataRowsRange, IndexDefine[] indexDefines, boolean isMock) {
		return new MainTableConfig(entityNumber, name, table, shardingFieldDefines, shardingStrategy, dataRowsRange, indexDefines,
				isMock);
	}
	
	/**
	 * Non-mock shortcut, so the strategy's initConfig runs during construction.
	 */
	static ShardingConfig table(String entityNumber, String name, String table, FieldDefine[] shardingFieldDefines,
			ShardingStrategy shardingStrategy, DataRowsRange dataRowsRange, IndexDefine[] indexDefines) {
		return table(entityNumber, name, table, shardingFieldDefines, shardingStrategy, dataRowsRange,
				indexDefines, false);
	}
	
	static ShardingConfig childrenTable(String name, String table, String joinField, String parentField,
			ShardingConfig parent) {
		// Non-mock shortcut of the factory below.
		return childrenTable(name, table, joinField, parentField, parent, false);
	}

	static ShardingConfig childrenTable(String name, String table, String joinField, String parentField,
			ShardingConfig parent, boolean isMock) {
		ShardingConfig ret = new ChildrenTableConfig(name, table, joinField, parentField, parent, isMock);
		// The child's enabled flag is copied from the parent once, here; later setEnabled calls on
		// the parent do not change the child through this code.
		ret.setEnabled(parent.isEnabled());
		return ret;
	}
}
