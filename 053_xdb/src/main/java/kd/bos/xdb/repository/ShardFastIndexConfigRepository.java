/*
 * Declares the fast index config of an entity: load it, and change its status or read/write mark.
 * The implementation changes a row only while it is still in the status passed in.
 */
package kd.bos.xdb.repository;

import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.repository.impl.ShardFastIndexConfigRepositoryImpl;

public interface ShardFastIndexConfigRepository {

	static ShardFastIndexConfigRepository get() {
		return ShardFastIndexConfigRepositoryImpl.instance;
	}

	ShardFastIndexConfigEntity loadFastIndexConfig(String entityNumber);

	int setFastIndexConfigStatus(long id, ShardFastIndexStatusEnum curStatus, ShardFastIndexStatusEnum nextStatus);

	int setFastIndexConfigRWMark(long id, String rwmark, ShardFastIndexStatusEnum curStatus);
}
