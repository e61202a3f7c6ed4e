/*
 * Hook for overwriting a config's name and table in mock setups.
 */
package kd.bos.xdb.sharding.config;

public interface ShardingConfigMockSetter {
	void mockSet(String tableName, String table);
}
