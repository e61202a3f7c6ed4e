/*
 * Declares the reads and writes of entity shard configs: the whole list, one config by entity
 * number, and changes to its status, read/write mark and sharding parameter. get() hands out the
 * single ShardConfigRepositoryImpl instance, so callers never build their own.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.impl.ShardConfigRepositoryImpl;

public interface ShardConfigRepository {

	static ShardConfigRepository get() {
		return ShardConfigRepositoryImpl.instance;
	}

	List<ShardConfigEntity> loadConfigList();

	ShardConfigEntity loadConfig(String entityNumber);

	int setConfigstatus(long configId, ShardConfigStatusEnum curConfigStatus, ShardConfigStatusEnum nextConfigStatus);

	int setConfigRWmark(long configId, String rwmark, ShardConfigStatusEnum curConfigStatus);

	int setConfigParameter(long configId, String shardingParameter);
}
