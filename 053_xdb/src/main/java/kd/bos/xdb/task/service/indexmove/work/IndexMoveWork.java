/*
 * Copies the key and fast index columns of one shard table into the PK temp table, and records
 * each copied key in the shard's moving table, page by page, for one shard progress row. doWork
 * first claims the progress row as executing, then clears rows a broken earlier run left behind.
 * It then hands a key-paged Reader and a Writer to TaskGroupExecutor, which loops them on the
 * calling thread. The one-element lastPk array is the state both lambdas share: the reader pages
 * after it, and the writer advances it and stores it in the SubProgress after each batch.
 */
package kd.bos.xdb.task.service.indexmove.work;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

/**
 * Moves the fast index of one shard table: each key of the table, with its shard index and the
 * new fast index values (the columns of the main table), goes into the PK temp table, and into the
 * shard's moving table as moved. Pages follow the key, and the last key moved is the sub task's
 * progress, so a rerun goes on after it (rows past it from a broken run are removed first).
 */
public class IndexMoveWork implements IWork {

	protected final ShardProgressEntity progressEntity;
	protected final ShardTaskEntity taskEntity;
	protected final Configuration configuration;
	protected final SubProgress subProgress;

	public IndexMoveWork(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity, Configuration configuration,
			SubProgress subProgress) {
		this.progressEntity = progressEntity;
		this.taskEntity = taskEntity;
		this.configuration = configuration;
		this.subProgress = subProgress;
	}

	@Override
	public boolean doWork() throws Exception {
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		// Zero updated rows means the progress row could not be switched to executing, so no table
		// is touched and false is returned, the same result as a finished run.
		if (ShardProgressRepository.get().updateExecuting(progressEntity.getId()) <= 0) {
			XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler IndexMoveWork updateExecuting error,entitynumber:{0}, shardTable:{1}, progressId:{2}",
					taskEntity.getEntitynumber(), progressEntity.getShardTable(), progressEntity.getId()));
			return false;
		}
		DBRoute route = configuration.getRoute();
		ShardingConfig sc = configuration.getMainShardingConfig();
		// The main config's strategy must be an AbstractShardingStrategy, because its key column
		// drives both the paging and the fpk column.
		String pkField = ((AbstractShardingStrategy) sc.getShardingStrategy()).getPKField();
		String mainTable = TableName.of(sc.getTable()).getOriginalName();
		String pkTempTable = TableName.of(sc.getTable()).getPKTempTable();
		String shardTable = progressEntity.getShardTable();
		String mvTable = TableName.of(shardTable).getMovingTable(progressEntity.getShardIndex());
		long shardIndex = progressEntity.getShardIndex();
		List<String> fields = new ArrayList<>();
		// Only fast index fields defined on the main table are copied; with none, just the key and
		// the shard index are written.
		for (IndexDefine def : configuration.getFastIndexDefineSet()) {
			if (def.getTable().equalsIgnoreCase(mainTable)) {
				fields.add(def.getField());
			}
		}
		// cols and marks stay one apart: cols lists the key plus the fields for the select, and
		// marks adds a placeholder for findex. For example, key fid and fields [fname] give cols
		// "fid,fname" and marks "?,?,?" for (fpk,findex,fname).
		StringBuilder cols = new StringBuilder(pkField);
		StringBuilder marks = new StringBuilder("?,?");
		for (String f : fields) {
			cols.append(',').append(f);
			marks.append(",?");
		}
		try {
			// A one-element array lets both lambdas read and update the last key, since captured
			// locals must be effectively final; it starts at the stored key so a rerun resumes
			// after it.
			Object[] lastPk = { subProgress.getToPk() };
			// The writer inserts a batch before storing its last key, so a failure in between
			// leaves rows past the stored key; removing them lets those keys be inserted again
			// without doubles. The temp table is filtered on fpk within this shard index, the
			// moving table on fid.
			if (lastPk[0] != null) {
				// rows of a broken run past the stored key
				DB.execute(route, ActionUtil.wrapSQL("delete from " + pkTempTable + " where findex = ? and fpk > ?", false, true),
						new Object[] { shardIndex, lastPk[0] });
				DB.execute(route, ActionUtil.wrapSQL("delete from " + mvTable + " where fid > ?", false, true), new Object[] { lastPk[0] });
			} else {
				// rows of a broken run before any key was stored
				DB.execute(route, ActionUtil.wrapSQL("delete from " + pkTempTable + " where findex = ?", false, true),
						new Object[] { shardIndex });
				// With no stored key, everything this shard wrote earlier is cleared: the temp
				// rows of its index and the whole moving table named for this shard.
				DB.execute(route, ActionUtil.wrapSQL("delete from " + mvTable, false, true), new Object[0]);
			}
			// Keyset paging: each page takes the next rows above the last key in key order, so
			// pages never overlap and need no offset; selectFirstSql is used only while no key is
			// known.
			String selectSql = ActionUtil.wrapSQL("select top " + XDBManagerConstant.INSERT_PAGE_SIZE + " " + cols + " from " + shardTable
					+ " where " + pkField + " > ? order by " + pkField, false, true);
			String selectFirstSql = ActionUtil.wrapSQL("select top " + XDBManagerConstant.INSERT_PAGE_SIZE + " " + cols + " from "
					+ shardTable + " order by " + pkField, false, true);
			String insertPK = ActionUtil.wrapSQL("insert into " + pkTempTable + "(fpk,findex" + (fields.isEmpty() ? "" : "," + String.join(",", fields))
					+ ") values (" + marks + ")", false, true);
			String insertMoved = ActionUtil.wrapSQL("insert into " + mvTable + "(fid) values (?)", false, true);
			// width is the number of selected columns, the key plus each field; a PK temp row is
			// one wider because it also holds the shard index.
			int width = fields.size() + 1;
			// lastPk is checked on every call, so after the first batch the reader switches to
			// selectSql bound to the key the writer just stored; an empty page ends the executor's
			// loop.
			Reader reader = () -> DB.query(route, lastPk[0] == null ? selectFirstSql : selectSql,
					lastPk[0] == null ? new Object[0] : new Object[] { lastPk[0] }, rs -> {
						List<Object[]> rows = new ArrayList<>();
						while (rs.next()) {
							Object[] row = new Object[width];
							for (int i = 0; i < width; i++) {
								row[i] = rs.getObject(i + 1);
							}
							rows.add(row);
						}
						return rows;
					});
			Writer writer = rows -> {
				List<Object[]> pkRows = new ArrayList<>(rows.size());
				List<Object[]> movedRows = new ArrayList<>(rows.size());
				for (Object[] row : rows) {
					// The shard index is slotted in after the key and the field values are shifted
					// one place: row {5,'n5'} with width 2 and shard index 2 becomes {5,2,'n5'}.
					Object[] pkRow = new Object[width + 1];
					pkRow[0] = row[0];
					pkRow[1] = shardIndex;
					System.arraycopy(row, 1, pkRow, 2, width - 1);
					pkRows.add(pkRow);
					movedRows.add(new Object[] { row[0] });
				}
				// Both inserts run before the progress is stored, so a failure here leaves the
				// stored key at the previous batch, and a rerun deletes and redoes this one.
				DB.executeBatch(route, insertPK, pkRows);
				DB.executeBatch(route, insertMoved, movedRows);
				// Pages are ordered by key, so the last row holds the highest key; it becomes the
				// next read's lower bound and the sub progress position.
				lastPk[0] = rows.get(rows.size() - 1)[0];
				subProgress.setToPk(lastPk[0]);
				subProgress.incMovedRecord(rows.size());
				subProgress.setProgressDesc_1(MessageFormat.format("index:{0}, lastPk:{1}", shardIndex, lastPk[0]));
				subProgress.store(false);
				// When the sub progress has a parent, the task's moving record count is stored
				// from the parent too.
				if (subProgress.getParentSp() != null) {
					ProgressUtil.storeMovingRecord(taskEntity, subProgress.getParentSp());
				}
			};
			Communication communication = new Communication();
			TaskGroupExecutor.taskGroup(writer, reader, configuration, communication, "INDEXMOVE#" + shardTable).doStart();
			// A failure inside the executor is rethrown so the catch below marks the progress
			// failed. A pause marks it suspended and returns true, the only true result, leaving
			// the stored key for a later run.
			if (communication.getState() == State.FAILED) {
				throw ExceptionUtil.wrap(communication.getThrowable());
			} else if (communication.getState() == State.PAUSED) {
				ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
				return true;
			}
			// The executor also reports SUCCEEDED when its loop ended on an interrupt, so this
			// check keeps an interrupted run from being stored as done.
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
		} catch (Throwable e) {
			XDBManagerUtil.logError(MessageFormat.format("ShardTaskMovingHandler IndexMoveWork error, entitynumber:{0}, shardTable:{1}, progressId:{2}, fields:{3}",
					taskEntity.getEntitynumber(), shardTable, progressEntity.getId(), Arrays.toString(fields.toArray())), e);
			ShardProgressRepository.get().setProgressFailedByTaskId(progressEntity.getId());
			throw ExceptionUtil.wrap(e);
		}
		// Only a run that read up to an empty page gets here; the sub progress is stored with true
		// and the progress marked successful before false is returned.
		subProgress.setProgressDesc_1(MessageFormat.format("index:{0} done", shardIndex));
		subProgress.store(true);
		ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
		return false;
	}
}
