/*
 * Base class for a chain of shard-task step handlers, each bound to one task node. sharding()
 * reloads the task and its progress, runs doSharding only in the handler whose node matches the
 * stored node, then passes control to the next handler. When doSharding reports the step done, the
 * stored node is moved to the next handler's node, or the task is marked successful at the chain's
 * end. Finishing DATAMOVE or INDEXMOVE also updates config statuses and read/write marks. All
 * handlers share one static thread pool.
 */
package kd.bos.xdb.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;

import kd.bos.bundle.BosRes;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.MainProgress;

public abstract class ShardingTaskServiceAbst implements IShardingTask {
    /**
     * Static, so every handler instance and subclass submits to the same pool.
     */
    protected static final ExecutorService calcCountPools;

    static {
        // The last argument is capped at 8: a configured 4 parallel moving threads gives 4, and a
        // configured 20 gives 8.
        calcCountPools = ThreadPools.newCachedExecutorService("XDB-CalcShardTableCount-Pools", 0, Math.min(8, ShardTaskConfig.getMovingParallelThreads()));
    }
    protected ShardTaskRuntime shardTaskRuntime;
    protected ShardTaskEntity taskEntity;
    protected Configuration configuration;
    protected ShardTaskNodeEnum taskNodeEnum;
    public MainProgress mainProgress;

    /**
     * Null for the final handler; sharding() uses that to mark the task successful instead of
     * advancing its node.
     */
    private ShardingTaskServiceAbst next;

    public ShardingTaskServiceAbst getNext() {
        return next;
    }

    public void setNext(ShardingTaskServiceAbst next) {
        this.next = next;
    }

    public ShardingTaskServiceAbst(ShardTaskEntity taskEntity, Configuration configuration, ShardTaskNodeEnum taskNodeEnum) {
        this.shardTaskRuntime = ShardTaskRuntime.get();
        this.taskNodeEnum = taskNodeEnum;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
    }

    @Override
    public void sharding() throws Exception {
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler sharding,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));

        // Reloading first makes the node check below use the stored node, which an earlier handler
        // in this chain may just have advanced. It also creates mainProgress, which the later
        // steps need.
        flushTaskEntity();

        boolean switchFailed = false;
        if (taskEntity.getTasknode() == taskNodeEnum) {
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler doSharding begin,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));
            // False means this node's work is complete and the task must advance. True leaves the
            // stored node unchanged, so each later handler sees a node mismatch and only
            // delegates.
            if (!doSharding()) {
                try {
                    if (getNext() != null) {
                        // The stored node moves from the current node to the next handler's node.
                        ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), taskEntity.getTasknode(), getNext().taskNodeEnum);
                        // Clearing the executed flag and setting the moving index to -1 before
                        // storing keeps this step's position out of the next node's progress.
                        mainProgress.setCurStepExecuted(false);
                        mainProgress.setMovingShardingIndex(-1L);
                        mainProgress.store(false);
                        // Leaving DATAMOVE finishes the config transition: a SHARDENABLE task goes
                        // from ENABLING to ENABLE, and any other task type goes from DISANLING to
                        // DISABLE.
                        if (taskEntity.getTasknode() == ShardTaskNodeEnum.DATAMOVE) {
                            if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE) {
                                ShardConfigRepository.get().setConfigstatus(configuration.getConfigEntity().getId(), ShardConfigStatusEnum.ENABLING, ShardConfigStatusEnum.ENABLE);
                            } else {
                                ShardConfigRepository.get().setConfigstatus(configuration.getConfigEntity().getId(), ShardConfigStatusEnum.DISANLING, ShardConfigStatusEnum.DISABLE);
                            }
                            // 暂停数据读写，读写切换代码
                            String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true);
                            // The mark returned by the read/write limit is saved with the config's
                            // new status, ENABLE or DISABLE, matching the transition made above.
                            if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE) {
                                ShardConfigRepository.get().setConfigRWmark(configuration.getConfigEntity().getId(), rwMark, ShardConfigStatusEnum.ENABLE);
                            } else {
                                ShardConfigRepository.get().setConfigRWmark(configuration.getConfigEntity().getId(), rwMark, ShardConfigStatusEnum.DISABLE);
                            }
                            // Reloads this node's mapping so it picks up the new status and mark.
                            ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                        } else if (taskEntity.getTasknode() == ShardTaskNodeEnum.INDEXMOVE) {
                            // Only MOVEINDEX tasks move the fast-index config from ENABLING to
                            // CONFIGURABLE, but the read/write switch below runs for any task type
                            // leaving INDEXMOVE.
                            if (taskEntity.getTasktype() == ShardTaskTypeEnum.MOVEINDEX) {
                                ShardFastIndexConfigRepository.get().setFastIndexConfigStatus(
                                    configuration.getShardFastIndexConfigEntity().getId(),
                                    ShardFastIndexStatusEnum.ENABLING, ShardFastIndexStatusEnum.CONFIGURABLE);
                            }
                            // 切换读写
                            String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true);
                            // 更新快速索引配置的读写状态
                            ShardConfigRepository.get().setConfigRWmark(configuration.getShardFastIndexConfigEntity().getConfigId(), rwMark, ShardConfigStatusEnum.MOVEINDEX);
                            // The parent config moves from MOVEINDEX back to ENABLE only after its
                            // read/write mark has been stored.
                            ShardConfigRepository.get().setConfigstatus(
                                configuration.getShardFastIndexConfigEntity().getConfigId(),
                                ShardConfigStatusEnum.MOVEINDEX, ShardConfigStatusEnum.ENABLE);
                            // The same mark is also recorded on the fast-index config, so both
                            // configs carry one value.
                            ShardFastIndexConfigRepository.get().setFastIndexConfigRWMark(
                                configuration.getShardFastIndexConfigEntity().getId(), rwMark,
                                ShardFastIndexStatusEnum.CONFIGURABLE);

                            ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                        }
                    } else {//当前任务结束
                        // Reached only by the last handler in the chain.
                        ShardTaskRepository.get().updateSuccess(taskEntity.getId());
                    }

                    // getTasknode() still returns the node loaded at flush, so the log names the
                    // node that just finished, not the one switched to.
                    ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getTasknode() + BosRes.get("bos-xdb-manager","ShardActionClusterTbLock_0","任务节点执行完成"), this.mainProgress.getProgressType());
                } catch (Throwable e) {
                    // The full stack trace goes into the message so the published operation log
                    // carries it.
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("ShardTaskMovingHandler Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}", getNext() != null ? getNext().taskNodeEnum : null, taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
                    XDBManagerUtil.logError(error, e);
                    // The task goes from EXECUTING to FAILED.
                    ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED);
                    switchFailed = true;
                    // Published under the fixed type "TASKSWITCHERROR" rather than this step's
                    // progress type.
                    ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, "TASKSWITCHERROR");
                }
            }
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler doSharding end,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));
        }
        // Delegates when this node did not run or finished its switch. After a failed switch the
        // stored node may already point to the next handler, so the chain stops here.
        if (getNext() != null && !switchFailed) {
            getNext().sharding();
        }
    }

    /**
     * Every call to sharding() replaces both the task entity and the progress object from storage.
     */
    protected void flushTaskEntity() {
        this.taskEntity = ShardTaskRepository.get().loadTask(taskEntity.getId());
        this.mainProgress = MainProgress.of(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getProgresssign());
        // For CLUSTERTBLOCK, a non-blank progress sign means earlier progress exists, so the run
        // round is incremented and stored. A null or blank sign, as on a first run, leaves the
        // round unchanged.
        if (taskNodeEnum == ShardTaskNodeEnum.CLUSTERTBLOCK) {
            if (taskEntity.getProgresssign() != null && taskEntity.getProgresssign().trim().length() > 0) {
                this.mainProgress.incRunRound();
                this.mainProgress.store(false);
            }
        }
        // Set after the optional store, so the type is only held in memory here.
        this.mainProgress.setProgressType(getProgressType());
    }

    /**
     * Return false when this node's work is finished so the task advances; return true to keep the
     * task on this node.
     */
    public abstract boolean doSharding() throws Exception;

    protected String getProgressType() {
        // Joins the task type and node with '#', giving each step of a task its own log type.
        return taskEntity.getTasktype() + "#" + taskEntity.getTasknode();
    }
}
