/*
 * Stores the sub tasks of sharding tasks, one row per shard table, in T_SHARD_PROGRESS.
 * ProgressUtil inserts each row as unexecuted. A runner takes open rows through
 * loadUnexecutedProgressList, claims one with updateExecuting, saves its sign through
 * storeProgress and closes it as success, suspended or failed. countProgressUnclosed tells whether
 * any sub task of a task is still open.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.constant.ShardingFormConst;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardProgressRepository;

public class ShardProgressRepositoryImpl implements ShardProgressRepository, ShardingFormConst {

	public static final ShardProgressRepositoryImpl instance = new ShardProgressRepositoryImpl();

	/**
	 * Built once when the class loads: a literal IN list of the unexecuted, failed and suspended
	 * keys, which is joined into the SQL text and not bound as parameters.
	 */
	private static final String OPEN = "('" + ShardTaskStatusEnum.UNEXECUTED.getKey() + "','" + ShardTaskStatusEnum.FAILED.getKey()
			+ "','" + ShardTaskStatusEnum.SUSPENDED.getKey() + "')";

	@Override
	public void insertProgress(ShardProgressEntity p) {
		DB.execute(DBRoute.base, "insert into " + T_SHARD_PROGRESS
				+ "(fid,ftaskid,fentitynumber,fshardtable,fshardindex,fshardtotalrecord,fstatus,fprogresssign) values (?,?,?,?,?,?,?,?)",
				new Object[] { p.getId(), p.getTaskId(), p.getEntitynumber(), p.getShardTable(), p.getShardIndex(),
						p.getShardTotalRecord(), p.getStatus().getKey(), p.getProgresssign() == null ? " " : p.getProgresssign() });
	}

	@Override
	public List<ShardProgressEntity> loadUnexecutedProgressList(long taskId, String shardTable) {
		String sql = "select fid,ftaskid,fentitynumber,fshardtable,fshardindex,fshardtotalrecord,fstatus,fprogresssign from "
				+ T_SHARD_PROGRESS + " where ftaskid = ? and fstatus in " + OPEN + (shardTable == null ? "" : " and fshardtable = ?")
				+ " order by fshardindex";
		// The parameter array must match the placeholders, which are one or two depending on
		// whether shardTable is null.
		Object[] params = shardTable == null ? new Object[] { taskId } : new Object[] { taskId, shardTable };
		return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql), params, rs -> {
			List<ShardProgressEntity> list = new ArrayList<>();
			while (rs.next()) {
				ShardProgressEntity e = new ShardProgressEntity();
				e.setId(rs.getLong(1));
				e.setTaskId(rs.getLong(2));
				e.setEntitynumber(rs.getString(3));
				e.setShardTable(rs.getString(4));
				e.setShardIndex(rs.getLong(5));
				e.setShardTotalRecord(rs.getLong(6));
				e.setStatus(ShardTaskStatusEnum.from(rs.getString(7)));
				e.setProgresssign(rs.getString(8));
				list.add(e);
			}
			return list;
		});
	}

	@Override
	public long countProgressUnclosed(long taskId) {
		// Sub tasks in any status other than success or terminated are counted, including
		// executing ones; a result of 0 means every sub task is closed.
		String sql = "select count(1) from " + T_SHARD_PROGRESS + " where ftaskid = ? and fstatus not in (?, ?)";
		return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql),
				new Object[] { taskId, ShardTaskStatusEnum.SUCCESS.getKey(), ShardTaskStatusEnum.TERMINATED.getKey() }, rs -> {
					// count(1) always yields one row, so next() needs no check.
					rs.next();
					return rs.getLong(1);
				});
	}

	@Override
	public int updateExecuting(long progressId) {
		// Claims a sub task: the update returns 1 only when the row was still open. A row that is
		// already executing, successful or terminated, or that another runner claimed first, gives
		// 0.
		return DB.update(DBRoute.base, "update " + T_SHARD_PROGRESS + " set fstatus = ? where fid = ? and fstatus in " + OPEN,
				new Object[] { ShardTaskStatusEnum.EXECUTING.getKey(), progressId });
	}

	@Override
	public int updateProgressSuccess(long progressId) {
		return setStatus(progressId, ShardTaskStatusEnum.SUCCESS);
	}

	@Override
	public int setProgressSuspended(long progressId) {
		return setStatus(progressId, ShardTaskStatusEnum.SUSPENDED);
	}

	@Override
	public int setProgressFailedByTaskId(long progressId) {
		return setStatus(progressId, ShardTaskStatusEnum.FAILED);
	}

	/**
	 * Unlike updateExecuting this update has no status guard, so it overwrites any status,
	 * terminated included.
	 */
	private int setStatus(long progressId, ShardTaskStatusEnum status) {
		return DB.update(DBRoute.base, "update " + T_SHARD_PROGRESS + " set fstatus = ? where fid = ?",
				new Object[] { status.getKey(), progressId });
	}

	@Override
	public void storeProgress(long progressId, String progress, String progressDesc, String progressSign) {
		DB.update(DBRoute.base, "update " + T_SHARD_PROGRESS + " set fprogress = ?, fprogressdesc = ?, fprogresssign = ? where fid = ?",
				new Object[] { progress, progressDesc, progressSign, progressId });
	}
}
