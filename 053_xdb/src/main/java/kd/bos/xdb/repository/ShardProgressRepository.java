/*
 * Declares the sub task rows of a sharding task, which ProgressUtil creates and SubProgress keeps
 * up to date with its progress.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.repository.impl.ShardProgressRepositoryImpl;

/**
 * The sub tasks of a sharding task, one per shard table. Status keys are those of
 * ShardTaskStatusEnum.
 */
public interface ShardProgressRepository {

	static ShardProgressRepository get() {
		return ShardProgressRepositoryImpl.instance;
	}

	/**
	 * A null progress sign is stored as a single space, which SubProgress.of reads back as no
	 * resume key.
	 */
	void insertProgress(ShardProgressEntity progressEntity);

	/**
	 * The sub tasks still to run (unexecuted, failed or suspended), of one shard table when
	 * shardTable is not null.
	 */
	List<ShardProgressEntity> loadUnexecutedProgressList(long taskId, String shardTable);

	/**
	 * Sub tasks neither successful nor terminated.
	 */
	long countProgressUnclosed(long taskId);

	/**
	 * To executing, from unexecuted, failed or suspended only.
	 */
	int updateExecuting(long progressId);

	/**
	 * Sets success whatever the row's status was; the row is matched by id only.
	 */
	int updateProgressSuccess(long progressId);

	int setProgressSuspended(long progressId);

	/**
	 * Despite its name, takes a sub task id: only the row whose fid equals progressId is set to
	 * failed.
	 */
	int setProgressFailedByTaskId(long progressId);

	/**
	 * Writes the progress text, description and sign, and returns nothing, so the caller cannot
	 * tell whether a row matched.
	 */
	void storeProgress(long progressId, String progress, String progressDesc, String progressSign);
}
