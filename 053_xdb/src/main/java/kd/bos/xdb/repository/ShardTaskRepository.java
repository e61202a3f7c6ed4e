/*
 * Declares the rows of sharding tasks: load one task, and move its node, status or warning status.
 * A null return from loadTask means that no task has this id.
 */
package kd.bos.xdb.repository;

import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.impl.ShardTaskRepositoryImpl;

/**
 * The sharding tasks. The set methods change a row only while it still has the current value
 * given, and return the count of changed rows.
 */
public interface ShardTaskRepository {

	static ShardTaskRepository get() {
		return ShardTaskRepositoryImpl.instance;
	}

	ShardTaskEntity loadTask(long taskId);

	int setNextTaskNode(long taskId, ShardTaskNodeEnum curNode, ShardTaskNodeEnum nextNode);

	int setNextTaskstatus(long taskId, ShardTaskStatusEnum curStatus, ShardTaskStatusEnum nextStatus);

	/**
	 * Moves a task to success only from executing, so it returns 0 for a task in any other status.
	 */
	int updateSuccess(long taskId);

	/**
	 * Suspends a task only from executing or pause.
	 */
	int setTaskSuspended(long taskId);

	/**
	 * Flags a timeout warning only while the task still sits on curNode.
	 */
	int setTaskWarningstatus(long taskId, ShardTaskNodeEnum curNode);
}
