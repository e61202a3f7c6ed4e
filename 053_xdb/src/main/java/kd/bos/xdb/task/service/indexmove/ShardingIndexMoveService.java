/*
 * Moves a sharded entity's index data as one resumable task node, with mainProgress as the state
 * saved between runs. On the first run it counts each shard (or the prototype table) concurrently,
 * creates a moving table and a progress row per shard, and stores the total. Each run then
 * executes the unexecuted shard progresses as IndexMoveWork, either one by one or on a
 * ShardThreadPool, and stops on a pause or the first failure. When no sub progress is left
 * unclosed, it drops the moving tables, settles the PK and PK temp tables, and rewrites the
 * strategy parameters with the new fast index.
 */
package kd.bos.xdb.task.service.indexmove;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.calc.CountShardingTableCall;
import kd.bos.xdb.service.calc.CountTableCall;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.indexmove.work.IndexMoveWork;
import kd.bos.xdb.task.service.indexmove.work.IndexMoveWorkRunner;
import kd.bos.xdb.util.Threads;

/**
 * Service for the INDEXMOVE node; taskEntity, configuration, mainProgress, calcCountPools and
 * shardTaskRuntime are inherited from ShardingTaskServiceAbst.
 */
public class ShardingIndexMoveService extends ShardingTaskServiceAbst {

    public ShardingIndexMoveService(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.INDEXMOVE);
    }

    @Override
    public boolean doSharding() throws Exception {
        Set<IndexDefine> fastIndexDefineSet = configuration.getFastIndexDefineSet();
        // When the fast index change is rejected, only a progress message is stored and nothing is
        // moved or created.
        if (!XDBManagerUtil.validateFastIndexConfigurable(configuration.getFastIndex(), configuration.getLastFastIndex())) {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_1", "快速索引已设置。"));
            mainProgress.store(true);
            return false;
        }
        TableManager tm = XDBConfig.getTableManager();
        boolean useIndexPK = configuration.getMainShardingConfig().isIndexPK();
        TableName mainTN = TableName.of(configuration.getMainTable());

        // The PK temp table is created only for index-PK configurations and only if absent, so a
        // rerun does not create it again; it is built from the entity's PK type, the data row
        // range and the fast index definitions.
        if (useIndexPK && !tm.existTable(mainTN.getPKTempTable())) {
            //创建主索引主表PK临时表
            tm.createPKTempTable(mainTN.getPKTempTable(), XDBManagerUtil.getPkTypeEnum(taskEntity.getEntitynumber()), configuration.getMainShardingConfig().getOptions().getDataRowsRange(), fastIndexDefineSet.toArray(new IndexDefine[fastIndexDefineSet.size()]));
        }

        //初次执行，创建临时表
        if (!mainProgress.isCurStepExecuted()) {
            //初始化移动进度
            AtomicLong totalCount = new AtomicLong(0);
            ShardingConfig sc = configuration.getMainShardingConfig();
            String originalName = TableName.of(sc.getTable()).getOriginalName();
            List<String> shardTables = Arrays.asList(tm.getShardingTable(originalName));
            List<Future<CountTableCall>> results = new ArrayList<>(shardTables.size());
            // With no shards the prototype table is counted as the single source; otherwise one
            // count call per shard. All calls are submitted before any result is awaited, so the
            // counts run concurrently.
            if (shardTables.size() == 0) {
                results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(configuration.getRoute(), TableName.of(originalName).getPrototypeTable(), originalName))));
            } else {
                for (String table : shardTables) {
                    results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(configuration.getRoute(), table, originalName))));
                }
            }
            List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
            // Results are awaited in submission order; a failed count is thrown from get here,
            // before any moving table or progress row is created.
            for (Future<CountTableCall> f : results) {
                countTableCalls.add(f.get());
            }
            for (CountTableCall tableCall : countTableCalls) {
                String shardTable = tableCall.getShardTable();
                TableName tableName = TableName.of(shardTable);
                long count = tableCall.getCount();
                totalCount.addAndGet(count);
                // A prototype table uses index -1, the same index the cleanup passes to
                // getMovingTable when the table has no shards.
                long shardingIndex = tableName.isPrototypeTable() ? -1 : tableName.getShardingIndex();
                String mvTable = tableName.getMovingTable(shardingIndex);
                // The moving table and its progress row are created together and only when the
                // moving table is absent, so a rerun after partial setup adds no duplicate
                // progress rows. totalCount still sums every shard: counts of 100, 200 and 300
                // give 600.
                if (!tm.existTable(mvTable)) {
                    tm.createMovingTable(mvTable, shardingIndex, ActionUtil.getPkTypeEnum(taskEntity.getEntitynumber()));
                    ProgressUtil.insertProgressTable(taskEntity, shardTable, shardingIndex, count);
                }
            }

            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_0", "开始索引数据迁移,首次执行..."));
            mainProgress.setMovedRecord(0);
            mainProgress.setSourceTableCount(shardTables.size());
            // Once this flag is stored, later calls skip the counting and reload the totals from
            // taskEntity in the else branch.
            mainProgress.setCurStepExecuted(true);
            ProgressUtil.storeTotalRecord(taskEntity, totalCount.get(), mainProgress);
        }
        //第N次执行
        else {
            // Resumed run: progress is restored from the record and moved counts already kept on
            // the task entity.
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_1", "继续索引数据迁移"));
            mainProgress.setTotalRecord(taskEntity.getTotalRecord());
            mainProgress.setMovedRecord(taskEntity.getMovingRecord());
            mainProgress.store(true);
        }

        // The unexecuted sub progresses are the work list for both the sequential and the parallel
        // modes.
        List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);
        //索引数据移动完成，无待执行子任务
        boolean isPaused = false;
        // An empty list with unclosed sub progresses means work is still open elsewhere, so the
        // run fails instead of going on to clean up.
        if (shardProgressEntities.isEmpty()) {
            //检查所有子任务成功完成
            if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0) {
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_2", "存在未完成的并行索引迁移任务"));
            }
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler indexMove doIndexMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
        }
        //不采用并行方式
        else if (!ShardTaskConfig.isEnableMovingParallel()) {
            for (ShardProgressEntity progressEntity : shardProgressEntities) {
                // Pause is checked before each shard, so a requested pause takes effect between
                // shards rather than inside one.
                if (shardTaskRuntime.isTaskPaused(configuration.getMainTable())) {
                    isPaused = true;
                    break;
                }
                SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                subProgress.setParentSp(mainProgress);
                subProgress.setMovingTable(progressEntity.getShardTable());
                IndexMoveWork indexMoveWork = new IndexMoveWork(progressEntity, taskEntity, configuration, subProgress);
                // doWork returns true when the work itself paused; breaking leaves the remaining
                // shards unexecuted for a later run.
                isPaused = indexMoveWork.doWork();
                if (isPaused) {
                    //终止后续分表迁移的执行
                    break;
                }
                // The executed SQL is cleared and progress stored after every finished shard.
                mainProgress.setExecSql(null);
                mainProgress.store(false);
            }

        }
        //采用并行方式
        else {
            // try-with-resources closes the pool on every exit path, including the rethrow below.
            try (ShardThreadPool threadPool = new ShardThreadPool()) {
                threadPool.setTable(taskEntity.getEntitynumber());
                threadPool.setName("XDB-IndexMoveParallelThread-");
                threadPool.start();

                List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                for (ShardProgressEntity progressEntity : shardProgressEntities) {
                    SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                    subProgress.setParentSp(mainProgress);
                    subProgress.setMovingTable(progressEntity.getShardTable());
                    // Every shard is submitted up front; IndexMoveWorkRunner wraps the work with
                    // the route and the progress entity.
                    Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new IndexMoveWorkRunner(new IndexMoveWork(progressEntity, taskEntity, configuration, subProgress), configuration.getRoute(), progressEntity)));
                    futureList.add(future);
                }

                boolean isException = false;
                String runtimeException = "";
                // Futures are read in submission order. After the first failure the rest are
                // cancelled; after a pause is reported the rest are still awaited, with results
                // ignored, so running shards finish before the status is decided.
                for (Future<Boolean> future : futureList) {
                    try {
                        if (isException) {
                            future.cancel(true);
                            continue;
                        }
                        if (!isPaused) {
                            isPaused = future.get();
                            continue;
                        }
                        future.get();
                    } catch (Throwable e) {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String error = MessageFormat.format("ShardTaskMovingHandler ShardingDataMoveService future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}"
                                , taskEntity.getEntitynumber(), taskEntity.getId(), isException, sw.toString());
                        XDBManagerUtil.logError(error, e);
                        ShardTaskRuntime.get().setTaskInterruptedCurrentNode(true, configuration.getMainTable());
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, getProgressType());
                        //记录第一个异常信息
                        if (!isException) {
                            runtimeException = sw.toString();
                            isException = true;
                        }
                    }
                }
                // The pool is shut down and polled every 200 ms until all threads end, so no shard
                // work is still running when the error is raised.
                if (isException) {
                    threadPool.shutdown();
                    while (!threadPool.isTerminated()) {
                        Thread.sleep(200);
                    }
                    throw ExceptionUtil.wrap(runtimeException);
                }
            }
        }
        // Counted after all work has stopped; this number decides between suspending, pausing and
        // finishing.
        long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());

        // A pause with open sub progresses suspends the task and skips cleanup. With none open,
        // the status goes from EXECUTING to PAUSE and the method continues into cleanup, since
        // unclosed is 0.
        if (isPaused) {
            if (unclosed != 0) {
                ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
                XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler ShardingIndexMoveService doSharding paused,entitynumber:{0}, taskId:{1}",
                        taskEntity.getEntitynumber(), taskEntity.getId()));
                ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_3", "任务暂停"), getProgressType());
                return true;
            }
            //没有进行中的子任务了允许暂停，将状态置为暂停
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
            ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
        } else {
            // No work reported a pause but the runtime flag is set, so the same status change is
            // made before continuing.
            if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                //将状态置为暂停
                ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
                ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
            }
        }


        //检查是否存在未经执行的子任务
        if (unclosed > 0) {
            // Reached only without a pause, since a paused run with open sub progresses has
            // already returned.
            throw new RuntimeException(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_4", "存在未完成的并行迁移任务"));
        }
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_5", "删除中间表"));
        mainProgress.store(true);

        //所有子任务执行完毕，删除中间表
        ShardingConfig sc = configuration.getMainShardingConfig();
        // Moving table names are derived as at creation: index -1 when there are no shards, each
        // shard's index otherwise.
        List<String> shardTables = Arrays.asList(tm.getShardingTable(TableName.of(sc.getTable()).getOriginalName()));
        if (shardTables.isEmpty()) {
            String mvTable = mainTN.getMovingTable(-1);
            ActionUtil.dropTable(configuration.getRoute(), mvTable);
            tm.removeCahce(mvTable);
        } else {
            for (String shardTable : shardTables) {
                TableName tableName = TableName.of(shardTable);
                String mvTable = tableName.getMovingTable(tableName.getShardingIndex());
                ActionUtil.dropTable(configuration.getRoute(), mvTable);
                tm.removeCahce(mvTable);
            }
        }

        //重命名PK表
        //检查是否需要移除PK临时表
        if (!mainProgress.isRenamePkTempTable()) {
            boolean existPKTempData = countPKData(mainTN.getPKTempTable());
            boolean existPKData = countPKData(mainTN.getPKTable());
            // Only when the temp table is empty and the PK table has rows is the temp table
            // dropped. In every other case the PK table is dropped and renameTable is called with
            // the PK and temp table names.
            if (!existPKTempData && existPKData) {
                ActionUtil.dropTable(configuration.getRoute(), mainTN.getPKTempTable());
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_6", "移除PK临时表"));
            } else {
                ActionUtil.dropTable(configuration.getRoute(), mainTN.getPKTable());
                ActionUtil.renameTable(configuration.getRoute(), mainTN.getPKTable(), mainTN.getPKTempTable());
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_7", "重命名临时表"));
            }
            mainProgress.setRenamePkTempTable();
            mainProgress.store(true);
        }

        String fastIndex = configuration.getFastIndex();

        String strategyParams = configuration.getConfigEntity().getStrategyparams();
        // The rebuilt parameters are saved on the config entity as the last step before completion
        // is reported.
        String shardingParams = rebuildShardingStrategtParameter(strategyParams, fastIndex);
        ShardConfigRepository.get().setConfigParameter(configuration.getConfigEntity().getId(),
                shardingParams);
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_8", "索引数据迁移完成"));
        mainProgress.store(true);
        return false;
    }

    /**
     * True only if the table exists and a query reading at most one fpk value returns a row.
     */
    private boolean countPKData(String pkTable) {
        //判断表是否存在
        if (!DB.exitsTable(configuration.getRoute(), pkTable)) {
            return false;
        }

        return DB.query(configuration.getRoute(), "select top 1 fpk from " + pkTable, rs -> {
            if (rs.next()) return true;
            return false;
        });
    }

    //以新的快速索引重建切分参数
    private String rebuildShardingStrategtParameter(String strategyParams, String fastIndex) {
        // Properties parsing handles the standard key=value format, so unknown keys are dropped
        // unless they sit in the raw text copied after cust_class or pattern.
        Properties ps = new Properties();
        try {
            ps.load(new StringReader(strategyParams));
        } catch (IOException e) {
            // A read failure is wrapped as an unchecked exception.
            throw ExceptionUtil.wrap(e);
        }
        // Output order is range, indices, cust_class, mod, delim, pattern, with indices always set
        // to the new fast index. Example: "range=1\nindices=a\nmod=4" with fast index b gives
        // "range=1\nindices=b\nmod=4\n".
        String ret = (ps.getProperty("range") != null ? "range=" + ps.getProperty("range") + '\n' : "") + "indices=" + fastIndex + '\n';

        String customClass = ps.getProperty("cust_class");
        if (customClass != null) {
            // pos points one character past the first occurrence of the value in the raw text,
            // skipping its line break, and everything after it is copied as is.
            int pos = strategyParams.indexOf(customClass) + customClass.length() + 1;
            ret += ("cust_class=" + customClass + '\n') + (pos < strategyParams.length() ? strategyParams.substring(pos) : "");
        }

        ret += (ps.getProperty("mod") != null ? "mod=" + ps.getProperty("mod") + '\n' : "") +
                (ps.getProperty("delim") != null ? "delim=" + ps.getProperty("delim") + '\n' : "");

        String pattern = ps.getProperty("pattern");
        if (pattern != null) {
            ret += "pattern=" + ps.getProperty("pattern") + '\n';
            // Same offset rule as for cust_class: the first occurrence of the pattern value plus
            // its length plus one.
            int pos = strategyParams.indexOf(pattern) + pattern.length() + 1;
            // Text after the pattern value is appended only when something follows it. When pos
            // reaches or passes the length (no newline after the value), nothing is added.
            if (pos < strategyParams.length()) {
                ret += strategyParams.substring(pos);
            }
        }
        // Keys other than range, indices, cust_class, mod, delim and pattern appear only if they
        // fall within the raw text copied after cust_class or pattern.
        return ret;
    }

}
