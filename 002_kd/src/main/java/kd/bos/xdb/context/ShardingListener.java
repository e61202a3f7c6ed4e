/*
 * Callback that XDBContextImpl.fireOnSharding invokes with whatever sharding results it was given.
 */
package kd.bos.xdb.context;

import kd.bos.xdb.engine.ShardingResult;

public interface ShardingListener {
	void onSharding(ShardingResult... srs);
}
