/*
 * Reads and moves the rows of sharding tasks in T_SHARD_TASK on the base route. Every status, node
 * or warning change is guarded by the value the row must still hold, so a move made from a stale
 * view changes nothing and returns 0. Task columns are stored as enum keys and turned back into
 * enums by from().
 */
package kd.bos.xdb.repository.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.constant.ShardingFormConst;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardTaskRepository;

public class ShardTaskRepositoryImpl implements ShardTaskRepository, ShardingFormConst {

	public static final ShardTaskRepositoryImpl instance = new ShardTaskRepositoryImpl();

	@Override
	public ShardTaskEntity loadTask(long taskId) {
		// The column order fixes the indexes 1 to 11 read below.
		String sql = "select fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fwarningstatus,fprogresssign,ffastindex,flastfastindex,ftotalrecord,fmovingrecord from "
				+ T_SHARD_TASK + " where fid = ?";
		return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql), new Object[] { taskId }, rs -> {
			// Returns null when no task has this id.
			if (!rs.next()) {
				return null;
			}
			ShardTaskEntity e = new ShardTaskEntity();
			e.setId(rs.getLong(1));
			e.setEntitynumber(rs.getString(2));
			e.setTasktype(ShardTaskTypeEnum.from(rs.getString(3)));
			e.setTasknode(ShardTaskNodeEnum.from(rs.getString(4)));
			e.setTaskstatus(ShardTaskStatusEnum.from(rs.getString(5)));
			e.setWarningstatus(ShardTaskWarningStatusEnum.from(rs.getString(6)));
			e.setProgresssign(rs.getString(7));
			e.setFastIndex(rs.getString(8));
			e.setLastFastIndex(rs.getString(9));
			e.setTotalRecord(rs.getLong(10));
			e.setMovingRecord(rs.getLong(11));
			return e;
		});
	}

	@Override
	public int setNextTaskNode(long taskId, ShardTaskNodeEnum curNode, ShardTaskNodeEnum nextNode) {
		// Changes the node only while the task is still on curNode. For example, two workers that
		// both move a task on from the same node get 1 and 0, and only the first goes on.
		return DB.update(DBRoute.base, "update " + T_SHARD_TASK + " set ftasknode = ? where fid = ? and ftasknode = ?",
				new Object[] { nextNode.getKey(), taskId, curNode.getKey() });
	}

	@Override
	public int setNextTaskstatus(long taskId, ShardTaskStatusEnum curStatus, ShardTaskStatusEnum nextStatus) {
		return DB.update(DBRoute.base, "update " + T_SHARD_TASK + " set ftaskstatus = ? where fid = ? and ftaskstatus = ?",
				new Object[] { nextStatus.getKey(), taskId, curStatus.getKey() });
	}

	@Override
	public int updateSuccess(long taskId) {
		// Moves the task only from executing to success, through the same guarded update.
		return setNextTaskstatus(taskId, ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.SUCCESS);
	}

	@Override
	public int setTaskSuspended(long taskId) {
		// Tasks in any status other than executing or pause stay as they are, and the call returns
		// 0.
		return DB.update(DBRoute.base, "update " + T_SHARD_TASK + " set ftaskstatus = ? where fid = ? and ftaskstatus in (?, ?)",
				new Object[] { ShardTaskStatusEnum.SUSPENDED.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey(),
						ShardTaskStatusEnum.PAUSE.getKey() });
	}

	@Override
	public int setTaskWarningstatus(long taskId, ShardTaskNodeEnum curNode) {
		// The timeout warning is set only while the task is still on curNode, so a task that has
		// already moved on is not flagged.
		return DB.update(DBRoute.base, "update " + T_SHARD_TASK + " set fwarningstatus = ? where fid = ? and ftasknode = ?",
				new Object[] { ShardTaskWarningStatusEnum.TIMEOUT.getKey(), taskId, curNode.getKey() });
	}
}
