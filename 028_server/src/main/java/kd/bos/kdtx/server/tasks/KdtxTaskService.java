/*
 * A lifecycle service that, on start, schedules every kdtx background task on one shared pool.
 * start first checks shouldFireTask, and then registers the repeating prepare, commit, rollback
 * and report tasks, the daily cleanup, archive and idempotent tasks, and an optional
 * auto-compensate task. stop does nothing, and the pool is never shut down.
 */
package kd.bos.kdtx.server.tasks;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.framework.lifecycle.Service;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.util.AppUtils;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;

/**
 * KDTX定时任务服务
 */
public class KdtxTaskService implements Service {

    private static final int THREAD_POOL_COUNT = 6;// 线程池大小
    private static final int DELAY = 60;// 延时秒数
    /**
     * kdtx任务的强制开启开关，本地调试时使用，默认为false
     */
    private static final String SWITCH = "kdtx.task.force.on";

    /**
     * Volatile so that isStarted, called from another thread, sees the value written by start.
     */
    private volatile boolean started;

    @Override
    public String getName() {
        return "kdtx-task-service";
    }

    @Override
    public void start() {
        // Set before the check, so the service reports itself started even when no task is
        // scheduled.
        started = true;
        if (!shouldFireTask()) {
            // 非TCC服务,或调试模式下未开启开关,不主动启动kdtx任务
            return;
        }
        ExceptionLogger.info(KdtxTaskService.class,"kdtx task start...");
        // Nine tasks share six threads. A fixed-delay task waits for its previous run to finish
        // before its next delay starts.
        ScheduledExecutorService ses = Executors.newScheduledThreadPool(THREAD_POOL_COUNT);
        // Prepare状态处理
        ses.scheduleWithFixedDelay(new PrepareTask(), 0, TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        // 提交和回滚重试任务晚于prepareTask启动
        ses.scheduleWithFixedDelay(new CommitTask(), 20, TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        // Integer arithmetic staggers the first runs. With a task delay of 60 s, prepare starts at
        // 0 s, commit at 20 s and rollback at 40 s.
        ses.scheduleWithFixedDelay(new RollbackTask(), TransCoordinatorConfig.getTaskDelay() * 2 / 3,
                TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        // 每天在配置的整点启动,1天一次
        ses.scheduleAtFixedRate(new CleanUpTask(), getInitialDelay(), TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
        // These three daily jobs all first run at the configured trigger hour and then repeat
        // every 86400 seconds.
        ses.scheduleAtFixedRate(new ArchiveReporterTask(), getInitialDelay(), TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
        ses.scheduleAtFixedRate(new IdempotentRecordCleaner(), getInitialDelay(), TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
        // 长事务上报
        ses.scheduleWithFixedDelay(new ReportCommittingTask(), TransCoordinatorConfig.getTaskDelay(), TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        ses.scheduleWithFixedDelay(new ReportRollbackingTask(), TransCoordinatorConfig.getTaskDelay(), TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        // 添加无主事务补偿的定时任务，默认开启这个定时器
        if (Boolean.parseBoolean(System.getProperty("kdtx.homeless.on", "true"))) {
            // Scheduled unless the system property kdtx.homeless.on is set to something other than
            // "true"; when absent it defaults to "true".
            ses.scheduleAtFixedRate(new AutoCompensateTask(), TransCoordinatorConfig.getAutoCompensateTaskDelay(),
                    TransCoordinatorConfig.getAutoCompensateTaskDelay(), TimeUnit.SECONDS);
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Returns the seconds until the next trigger hour. With trigger hour 2 and the time now 14:30,
     * today's 02:00 has passed, so the run moves to tomorrow's 02:00 and the delay is 41400. At
     * exactly the trigger time the delay is 0.
     */
    private long getInitialDelay(){
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime nextRun = now.withHour(TransCoordinatorConfig.getTriggerHour()).withMinute(0).withSecond(0);
        if(now.compareTo(nextRun) > 0){
            nextRun = nextRun.plusDays(1);
        }
        Duration duration = Duration.between(now, nextRun);
        return duration.getSeconds();
    }

    /**
     * 本地环境是否是Debug模式
     *
     * @return true or false
     */
    private boolean isLocalEvnDebug() {
        // A JVM started with a -agentlib:jdwp argument counts as a local debug session.
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String arg : args) {
            if (arg.startsWith("-agentlib:jdwp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 定时任务是否启动
     *
     * @return true: 是, false: 否
     */
    private boolean shouldFireTask() {
        // Tasks fire only on a TCC server. Under a debugger they also need
        // kdtx.task.force.on=true.
        boolean fire = AppUtils.isTCCServer();
        if (fire) {
            // 调试模式下必须开启强制开关才启动
            boolean forceFire = Boolean.parseBoolean(System.getProperty(SWITCH, "false"));
            if (!forceFire && isLocalEvnDebug()) {
                // 本地调试,未开启开关
                fire = false;
            }
        }
        return fire;
    }

}
