/*
 * Moves one shard's rows into its sharding tables and keeps the shard's progress record in step.
 * It claims the progress row as executing, then stores a start or resume note on the sub-progress.
 * Next it creates any missing sharding tables and runs a reader and writer task group. The group's
 * final state then maps to a failed, suspended or successful progress record. The prePk field
 * carries a resume key from the stored sub-progress to the reader.
 */
package kd.bos.xdb.task.service.enablemove.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.enablemove.reader.DataMoveReader;
import kd.bos.xdb.task.service.enablemove.writer.DataMoveWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

public class EnableMoveWork implements IWork {

	protected ShardProgressEntity progressEntity;

	protected ShardTaskEntity taskEntity;

	protected Configuration configuration;

	protected SubProgress subProgress;

	/**
	 * Resume key taken from the sub-progress toPk; it stays null on a fresh start and is passed to
	 * DataMoveReader as is.
	 */
	protected Object prePk = null;

	public EnableMoveWork(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity, Configuration configuration,
			SubProgress subProgress) {
		this.progressEntity = progressEntity;
		this.taskEntity = taskEntity;
		this.configuration = configuration;
		this.subProgress = subProgress;
	}

	@Override
	public boolean doWork() throws Exception {
		XDBManagerUtil.logInfo(MessageFormat.format(
				"ShardTaskMovingHandler EnableMoveWork begin,entitynumber:{0}, shardTable:{1}, taskId:{2}, progressId:{3}",
				taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
				progressEntity.getId()));
		// Checked before any database write, so an interrupted thread leaves the progress record
		// untouched.
		if (Thread.currentThread().isInterrupted()) {
			XDBManagerUtil.logInfo(MessageFormat.format(
					"ShardTaskMovingHandler EnableMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, progressId:{3}",
					taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
					progressEntity.getId()));
			return false;
		}
		// The handle is closed by try-with-resources, so the success update at the end runs after
		// it is released.
		try (TXHandle tx = TX.notSupported("EnableMoveWork.doWork")) {
			// The returned count is the rows switched to executing; zero or less means the claim
			// did not take, so no data is moved.
			int updated = ShardProgressRepository.get().updateExecuting(progressEntity.getId());
			if (updated <= 0) {
				XDBManagerUtil.logInfo(MessageFormat.format(
						"ShardTaskMovingHandler EnableMoveWork updateExecuting error,entitynumber:{0}, shardTable:{1},taskId:{2}, progressId:{3}",
						taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
						progressEntity.getId()));
				return false;
			}
			boolean isContinue = false;
			// A stored toPk marks an earlier, unfinished run: with toPk 1000, prePk becomes 1000
			// and the resume note shows lastPk 1000.
			if (subProgress.getToPk() != null) {
				prePk = subProgress.getToPk();
				isContinue = true;
			}

			if (isContinue) {
				subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager",
						"DataMoveCallableMove_1", "继续迁移分片,index:{0},表头pks:{1},lastPk:{2}",
						progressEntity.getShardIndex(), progressEntity.getShardTotalRecord(), prePk));
			} else {
				subProgress.setProgressDesc_1(
						BosRes.get("bos-xdb-manager", "DataMoveCallableMove_2", "开始迁移分片,index:{0},表头pks:{1}",
								progressEntity.getShardIndex(), progressEntity.getShardTotalRecord()));
			}
			// Persists the start or resume note before the long-running move begins.
			subProgress.store();

			TableManager tm = XDBConfig.getTableManager();
			// For every sharding config, the table for this shard index is created if absent,
			// before the reader or writer touches it.
			for (ShardingConfig sc : configuration.getShardingConfigs()) {
				TableName entryTN = TableName.of(sc.getTable());
				String shardingTable = entryTN.getShardingTable(progressEntity.getShardIndex());
				// 分表不存在时创建
				if (!tm.existTable(shardingTable)) {
					tm.createShardingTable(shardingTable, progressEntity.getShardIndex());
				}
			}

			Reader pkReader = new DataMoveReader(progressEntity, configuration, prePk);
			Writer pkWriter = new DataMoveWriter(progressEntity, configuration, subProgress);
			Communication runnerCommunication = new Communication();
			// The Communication object collects the group's end state and throwable, which are
			// read right after doStart returns.
			TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration,
					runnerCommunication, "MOVE#" + progressEntity.getShardTable());
			pkGroupExecutor.doStart();

			// The stack trace text is used for the error log, the operation log and the thrown
			// message. The throw is caught below, which also marks the progress failed and wraps
			// it again.
			if (runnerCommunication.getState() == State.FAILED) {
				StringWriter sw = new StringWriter();
				runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
				String error = MessageFormat.format(
						"ShardTaskMovingHandler EnableMoveWork stateReturnFailed,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
						progressEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
						progressEntity.getId(), sw.toString());
				XDBManagerUtil.logError(error, runnerCommunication.getThrowable());
				ShardLogPublish.get().publishOperationLog(progressEntity.getId(),
						progressEntity.getEntitynumber(), error,
						"MOVE#" + progressEntity.getShardTable());
				throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
			} else if (runnerCommunication.getState() == State.PAUSED) { // 暂停
				// Returning before the success update keeps a paused shard suspended rather than
				// finished.
				ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
				ShardLogPublish.get().publishOperationLog(progressEntity.getId(),
						progressEntity.getEntitynumber(),
						BosRes.get("bos-xdb-manager", "DataMoveWork_2", "任务暂停,index:{0}",
								progressEntity.getShardIndex()),
						"MOVE#" + progressEntity.getShardTable());
				XDBManagerUtil
						.logInfo(MessageFormat
								.format("ShardTaskMovingHandler EnableMoveWork paused,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
										progressEntity.getEntitynumber(), progressEntity.getShardTable(),
										taskEntity.getId(), progressEntity.getId()));
				return true;
			}

			// An interrupt during the move returns false without marking the progress either
			// successful or failed.
			if (Thread.currentThread().isInterrupted()) {
				XDBManagerUtil.logInfo(MessageFormat.format(
						"ShardTaskMovingHandler EnableMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
						taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
						progressEntity.getId()));
				return false;
			}

			subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMoveWork_3", "分片迁移完成,index:{0}",
					progressEntity.getShardIndex()));
			// Clears the stored SQL so the final note carries no leftover statement.
			subProgress.setExecSql(null);
			subProgress.store();
		} catch (Throwable e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String runtimeException = sw.toString();
			XDBManagerUtil.logError(MessageFormat.format(
					"ShardTaskMovingHandler EnableMoveWork error, entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
					taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
					progressEntity.getId(), runtimeException), e);
			ShardProgressRepository.get().setProgressFailedByTaskId(progressEntity.getId());
			throw ExceptionUtil.asRuntimeException(runtimeException, e);
		}

		// Reached only when the group neither failed nor paused and the thread was not
		// interrupted.
		ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());

		XDBManagerUtil.logInfo(MessageFormat.format(
				"ShardTaskMovingHandler EnableMoveWork end,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
				taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
				progressEntity.getId()));
		// Completion returns false, the same value as an interruption; only a pause returns true.
		return false;
	}
}
