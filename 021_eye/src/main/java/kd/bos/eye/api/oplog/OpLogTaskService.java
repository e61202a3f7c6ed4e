/*
 * Runs the console's background work on one scheduled pool of two daemon threads. submit queues
 * one-off jobs such as op-log inserts, and registScheduleWork adds repeating ones. Loading the
 * class schedules the daily clean-up of old op logs, so the first use of the class also starts
 * that schedule. Daemon threads keep the pool from holding the JVM open at shutdown.
 */
package kd.bos.eye.api.oplog;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.DBRequest.DeleteRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 控制台的后台任务线程: 写操作日志, 每天清理超过 monitor.oplog.save.days(30)天的操作日志,
 * 以及其他模块登记的定时任务
 */
public class OpLogTaskService {

    private static final Log log = LogFactory.getLog(OpLogTaskService.class);

    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "monitor-oplog-task");
        t.setDaemon(true);
        return t;
    });

    static {
        // The first run is 60 seconds after the class loads, then every 86,400 seconds at a fixed
        // rate.
        registScheduleWork(OpLogTaskService::cleanExpiredLogs, 60L, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }

    public static void registScheduleWork(Runnable work, long initialDelay, long period, TimeUnit unit) {
        // With scheduleAtFixedRate, an exception thrown by the work cancels its later runs, which
        // is why cleanExpiredLogs catches everything.
        executor.scheduleAtFixedRate(work, initialDelay, period, unit);
    }

    public static void submit(Runnable work) {
        executor.execute(work);
    }

    static void cleanExpiredLogs() {
        try {
            if (!DBHelper.dbIsConfigured()) {
                return;
            }
            // Example: with 30 days, rows whose FOPTIME is earlier than this moment 30 days ago
            // are deleted; a non-numeric setting throws and is only logged.
            int days = Integer.parseInt(ConfigDbHelper.getValueByKey("monitor.oplog.save.days", "30").trim());
            List<Object> params = new ArrayList<>(1);
            params.add(Timestamp.valueOf(LocalDateTime.now().minusDays(days)));
            DBRequest request = new DBRequest();
            request.setDeleteRequest(new DeleteRequest("delete from T_MONITOR_OPLOG where FOPTIME < ?", params));
            MetadataFactory.getStatement().executeDelete(request);
        } catch (Exception e) {
            log.error("clean oplog error", e);
        }
    }
}
