/*
 * Declares the operation log store of sharding tasks. A line can be written from loose fields or
 * from an OperationLogBody, and the latest line can be read back by task id or by entity number.
 */
package kd.bos.xdb.repository;

import kd.bos.xdb.entity.ShardLogEntity;
import kd.bos.xdb.mq.OperationLogBody;
import kd.bos.xdb.repository.impl.ShardLogRepositoryImpl;

public interface ShardLogRepository {

	static ShardLogRepository get() {
		return ShardLogRepositoryImpl.instance;
	}

	void insertOperationLog(long taskId, String entityName, String log, String progresstype);

	void insertOperationLog(OperationLogBody logBody);

	ShardLogEntity loadLatestLog(long taskid);

	ShardLogEntity loadLatestLog(String entitynumber);
}
