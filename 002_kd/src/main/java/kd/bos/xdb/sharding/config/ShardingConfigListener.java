/*
 * Receives sharding configs as they are added or removed, one or more per call.
 */
package kd.bos.xdb.sharding.config;

public interface ShardingConfigListener {
	void onAdded(ShardingConfig... configs);
	void onRemoved(ShardingConfig... configs);
}
