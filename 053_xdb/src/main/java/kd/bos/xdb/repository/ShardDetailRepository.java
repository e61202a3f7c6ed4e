/*
 * Declares the shard detail rows of an entity: load them, count them by entity or by table, insert
 * them and delete them. The rows live in ShardDetailRepositoryImpl, reached through get().
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardDetailEntity;
import kd.bos.xdb.repository.impl.ShardDetailRepositoryImpl;

public interface ShardDetailRepository {

	static ShardDetailRepository get() {
		return ShardDetailRepositoryImpl.instance;
	}

	List<ShardDetailEntity> loadDetailList(String entityNumber);

	long countDetail(String entityNumber);

	long countDetailByTable(String tableName);

	void insertDetail(List<ShardDetailEntity> detailEntityList);

	int deleteDetail(String entityNumber);
}
