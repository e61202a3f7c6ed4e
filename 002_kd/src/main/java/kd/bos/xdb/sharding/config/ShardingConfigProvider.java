/*
 * Registry of sharding configs, looked up by entity number and grouped by type. It supports bulk
 * replace and clear, change listeners and a context key. hasEnabledShardingConfig checks whether
 * any enabled config is present.
 */
package kd.bos.xdb.sharding.config;

import java.util.List;
import java.util.Set;

public interface ShardingConfigProvider {
	Set<ShardingConfig> getConfigs();

	ShardingConfig getConfig(String entitynumber);

	List<ShardingConfig> getConfigs(String type);

	void addConfig(ShardingConfig config);

	void addConfigs(ShardingConfig... configs);

	ShardingConfig removeConfig(String entitynumber);

	List<ShardingConfig> removeConfigs(String type);

	void replaceConfigs(String type, ShardingConfig... configs);

	void clearConfig();

	MainTableConfig getConfigByEntity(String entityNumber);

	void addShardingConfigListener(ShardingConfigListener listener);

	void removeShardingConfigListener(ShardingConfigListener listener);

	void setContextKey(String key);

	String getContextKey();

	boolean hasEnabledShardingConfig();
}
