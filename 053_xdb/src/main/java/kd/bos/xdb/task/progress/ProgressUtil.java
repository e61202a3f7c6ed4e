/*
 * Creates sub task rows and writes the total and moved counts of a sharding task. Each write goes
 * to T_SHARD_TASK and, where given, to the in-memory task and the main progress.
 */
package kd.bos.xdb.task.progress;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.constant.ShardingFormConst;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;

public final class ProgressUtil {

	private ProgressUtil() {
	}

	/**
	 * Adds the unexecuted sub task that moves one shard table of the task.
	 */
	public static void insertProgressTable(ShardTaskEntity taskEntity, String shardTable, long shardingIndex, long count) {
		ShardProgressEntity p = new ShardProgressEntity();
		// A new id from IDUtil. The sign is left null, and the repository stores that as a space,
		// so the sub task starts from the first key.
		p.setId(IDUtil.id());
		p.setTaskId(taskEntity.getId());
		p.setEntitynumber(taskEntity.getEntitynumber());
		p.setShardTable(shardTable);
		p.setShardIndex(shardingIndex);
		p.setShardTotalRecord(count);
		// Unexecuted, so loadUnexecutedProgressList picks up the new row.
		p.setStatus(ShardTaskStatusEnum.UNEXECUTED);
		ShardProgressRepository.get().insertProgress(p);
	}

	/**
	 * Stores the total on the task and in the progress, with an operation log.
	 */
	public static void storeTotalRecord(ShardTaskEntity taskEntity, long totalRecord, MainProgress mainProgress) {
		// The row is written first and then the in-memory task and the main progress, which
		// store(true) saves with an operation log. If the row update fails, the memory is left
		// unchanged.
		updateTask(taskEntity, "ftotalrecord", totalRecord);
		taskEntity.setTotalRecord(totalRecord);
		mainProgress.setTotalRecord(totalRecord);
		mainProgress.store(true);
	}

	/**
	 * Stores the moved count of the progress on the task.
	 */
	public static void storeMovingRecord(ShardTaskEntity taskEntity, MainProgress mainProgress) {
		// Takes the moved count the main progress holds at this moment and writes it to
		// fmovingrecord.
		updateTask(taskEntity, "fmovingrecord", mainProgress.getMovedRecord().get());
	}

	/**
	 * The column name is joined into the SQL text; the only callers pass the fixed names
	 * ftotalrecord and fmovingrecord.
	 */
	private static void updateTask(ShardTaskEntity taskEntity, String column, long value) {
		DB.execute(DBRoute.base, ActionUtil.wrapSQL("update " + ShardingFormConst.T_SHARD_TASK + " set " + column + " = ? where fid = ?", false, true),
				new Object[] { value, taskEntity.getId() });
	}
}
