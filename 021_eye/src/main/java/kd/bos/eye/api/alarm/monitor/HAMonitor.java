/*
 * Everything runs on one daemon timer thread that ticks about once a second, so the static state
 * is touched only there and needs no locking. That state is the current policies, the per-metric
 * samples, the records still alarming and the stop flag. A tick that reaches the deadline first
 * judges the finished cycle, then clears the samples and reloads the policies, and only then takes
 * its own sample, so each check uses the policies its samples were taken for. The check decides
 * which conditions hold, runs the matching actions and closes records that no longer fire. Actions
 * owned by other modules are reached by reflection, so an absent class only logs a warning.
 */
package kd.bos.eye.api.alarm.monitor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;

import kd.bos.eye.api.alarm.config.AlarmConfigUtils;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.AlarmListParse;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.alarm.config.metric.MetricStatistic;
import kd.bos.eye.api.alarm.config.metric.SupportMetric;
import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.monitor.action.ActionFactory;
import kd.bos.mservice.monitor.action.ActionParam;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * 本节点的高可用监控(HAService 启动): 告警开关(ha.monitor.config.enable)打开时, 每个检查周期
 * (ha.monitor.config.interval)内每秒取一次告警策略所用指标(度量注册表中 SupportMetric 名下的JVM指标)的值,
 * 周期结束时按各策略的统计方式、比较符与阈值判断(andMetric: 全部指标满足, 否则任一满足), 满足的执行其动作:
 * MonitorRecord 写本实例本策略每个满足指标的 ALARM 记录, 指标恢复后记录转为 OK; Logger 打印日志; Sms、PauseService、
 * StopService 经 028 的短信工具、042 的暂停动作与 052 的 ServerManager; 构建中没有的动作记为未执行。
 * 配置(开关、周期、策略)在每个周期开始时从 zk 读取, 故控制台的修改在下个周期生效
 */
public final class HAMonitor {

    private static final Log LOGGER = LogFactory.getLog(HAMonitor.class);

    /**
     * Named as strings and loaded at run time, so this class builds and runs without them. A
     * missing class is reported when the action runs.
     */
    private static final String SMS_UTILS = "kd.bos.kdtx.server.monitor.alarm.impl.SmsUtils";
    private static final String ALARM_UTILS = "kd.bos.kdtx.server.monitor.alarm.AlarmUtils";
    private static final String SERVER_MANAGER = "kd.bos.ha.manager.ServerManager";

    /**
     * Created once by start and null until then.
     */
    private static ScheduledExecutorService timer;

    /**
     * 本周期的策略, 开关关闭时为null
     */
    private static List<AlarmInfo> alarms;
    /**
     * Wall-clock millis of the next check. It starts at 0, so the first tick loads the
     * configuration at once.
     */
    private static long nextCheck;
    /**
     * Values of the current cycle per metric name, already converted by inUnit. Cleared at every
     * check.
     */
    private static final Map<String, DoubleSummaryStatistics> samples = new HashMap<>();
    /**
     * 仍在告警的记录, 键为 策略id:指标名
     */
    private static final Map<String, RecordInfo> records = new HashMap<>();
    /**
     * Set once a stop has been requested, so later StopService firings do nothing.
     */
    private static boolean stopping;

    private HAMonitor() {
    }

    /**
     * Repeat calls do nothing because of the lock and the null check. The one-second delay counts
     * from the end of each tick, so a slow tick stretches the gap, and the daemon thread does not
     * keep the JVM alive.
     */
    public static synchronized void start() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ha-monitor");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleWithFixedDelay(HAMonitor::tick, 0, 1, TimeUnit.SECONDS);
        }
    }

    private static void tick() {
        try {
            long now = System.currentTimeMillis();
            if (now >= nextCheck) {
                // The deadline is set before the check runs, so a failing check still waits a full
                // interval. Example: with a 60-second interval a cycle collects about 60 samples
                // per metric.
                nextCheck = now + AlarmConfigUtils.getIntervalSecondes() * 1000L;
                try {
                    // Null on the first tick and whenever the switch was off, so there is no cycle
                    // to judge.
                    if (alarms != null) {
                        check(alarms);
                    }
                } finally {
                    // Done in finally so samples are dropped and policies reloaded even when the
                    // check throws. If reading or parsing the configuration throws, the previous
                    // policy list stays in place.
                    samples.clear();
                    alarms = AlarmConfigUtils.isEnable() ? parse(AlarmConfigUtils.getAlarmListJson()) : null;
                }
            }
            // The tick that just reloaded also samples, and that value counts toward the new
            // cycle.
            if (alarms != null) {
                sample(alarms);
            }
        } catch (Exception e) {
            // Caught here because an exception escaping a scheduled task would cancel all later
            // runs.
            LOGGER.error("ha monitor check error", e);
        }
    }

    private static List<AlarmInfo> parse(String json) throws Exception {
        // A missing or empty list gives an empty list, so monitoring stays on but nothing can
        // fire.
        return StringUtils.isEmpty(json) ? List.of() : AlarmListParse.parseJsonToAlarmInfos(json);
    }

    private static void sample(List<AlarmInfo> alarmInfos) {
        Map<String, Metric> metrics = MetricSystem.getMetricRegistry().getMetrics();
        // Names are collected in a set, so a metric used by several policies is read only once per
        // tick.
        Set<String> names = new HashSet<>();
        for (AlarmInfo alarm : alarmInfos) {
            for (MetricInfo metric : alarm.getMetricInfoList()) {
                names.add(metric.getMetricName());
            }
        }
        for (String name : names) {
            Metric metric = metrics.get(name);
            // Only Gauge values are read. Missing names, other metric kinds, non-numbers and NaN
            // are skipped, so a metric can end a cycle with no samples at all.
            Object value = metric instanceof Gauge ? ((Gauge<?>) metric).getValue() : null;
            if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue())) {
                samples.computeIfAbsent(name, k -> new DoubleSummaryStatistics()).accept(inUnit(name, ((Number) value).doubleValue()));
            }
        }
    }

    /**
     * 注册表中使用率为比例、内存为字节, 换成 SupportMetric 的单位(Percent, Megabytes)
     */
    private static double inUnit(String name, double value) {
        for (SupportMetric metric : SupportMetric.values()) {
            if (metric.getMetricName().equals(name)) {
                if ("Percent".equals(metric.getUnit())) {
                    // Example: a usage of 0.75 becomes 75.
                    return value * 100;
                }
                if ("Megabytes".equals(metric.getUnit())) {
                    // Example: 536870912 bytes becomes 512.
                    return value / (1024 * 1024);
                }
            }
        }
        // Names outside SupportMetric, or with any other unit, come back unchanged.
        return value;
    }

    private static void check(List<AlarmInfo> alarmInfos) {
        // Keys of records that were refreshed in this cycle. Any open record whose key is missing
        // here is closed below.
        Set<String> alarmed = new HashSet<>();
        for (AlarmInfo alarm : alarmInfos) {
            // Each policy has its own try, so one bad policy is logged and the others are still
            // checked.
            try {
                if (!appliesHere(alarm)) {
                    continue;
                }
                // 满足条件的指标 -> 告警信息
                Map<MetricInfo, String> met = new LinkedHashMap<>();
                for (MetricInfo metric : alarm.getMetricInfoList()) {
                    String msg = meets(metric);
                    if (msg != null) {
                        met.put(metric, msg);
                    }
                }
                // Or-mode fires when any condition holds, and-mode only when all of them hold.
                // Example: three conditions, two hold, fires only if andMetric is false. A policy
                // with no conditions never fires.
                boolean fires = !met.isEmpty() && (!alarm.isAndMetric() || met.size() == alarm.getMetricInfoList().size());
                if (fires) {
                    runActions(alarm, met, alarmed);
                }
            } catch (Exception e) {
                LOGGER.error("ha monitor alarm " + alarm.getName() + " error", e);
            }
        }
        LocalDateTime now = LocalDateTime.now();
        // Closes every record that was not refreshed this cycle, including those of policies
        // removed, no longer applying here, or whose evaluation threw. A save that throws leaves
        // its entry in the map, so it is tried again at the next check.
        for (Iterator<Map.Entry<String, RecordInfo>> it = records.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, RecordInfo> entry = it.next();
            if (!alarmed.contains(entry.getKey())) {
                RecordInfo record = entry.getValue();
                record.setState(RecordState.OK);
                record.setRestoreTime(now);
                AlarmRecordDbHelper.saveRecord(record);
                it.remove();
            }
        }
    }

    /**
     * 策略扩展信息的 appNames 为空时作用于全部应用
     */
    private static boolean appliesHere(AlarmInfo alarm) {
        String appNames = alarm.getAlarmExtInfo() == null ? null : alarm.getAlarmExtInfo().getAppNames();
        // Each comma-separated piece must equal the app name exactly, since spaces are not
        // trimmed.
        return StringUtils.isEmpty(appNames) || List.of(appNames.split(",")).contains(Instance.getAppName());
    }

    /**
     * @return 指标本周期的统计值满足条件时的告警信息, 否则null
     */
    private static String meets(MetricInfo metric) {
        // No statistics means no accepted sample this cycle, so the condition does not hold.
        // Otherwise at least one value exists, so Min and Max are real numbers.
        DoubleSummaryStatistics stats = samples.get(metric.getMetricName());
        if (stats == null) {
            return null;
        }
        // The stored string must equal a MetricStatistic constant name. Any other value makes
        // valueOf throw IllegalArgumentException, which check logs against the policy.
        MetricStatistic statistic = MetricStatistic.valueOf(metric.getStatistic());
        double value;
        switch (statistic) {
            case Count:
                value = stats.getCount();
                break;
            case Sum:
                value = stats.getSum();
                break;
            case Min:
                value = stats.getMin();
                break;
            case Max:
                value = stats.getMax();
                break;
            // Every statistic other than the four listed uses the average.
            default:
                value = stats.getAverage();
        }
        double threshold = metric.getThreshold();
        boolean meets;
        // Matched against the symbol as it is stored. An unlisted symbol never holds.
        switch (metric.getCompareOperater()) {
            case ">":
                meets = value > threshold;
                break;
            case ">=":
                meets = value >= threshold;
                break;
            case "<":
                meets = value < threshold;
                break;
            case "<=":
                meets = value <= threshold;
                break;
            case "=":
                meets = value == threshold;
                break;
            default:
                meets = false;
        }
        // Example: an average of 80.0 checked with > 75.0 gives the metric name, the statistic,
        // 80.0, > and 75.0 joined by spaces.
        return meets ? metric.getMetricName() + ' ' + statistic + ' ' + value + ' ' + metric.getCompareOperater() + ' ' + threshold : null;
    }

    private static void runActions(AlarmInfo alarm, Map<MetricInfo, String> met, Set<String> alarmed) {
        // The messages of all held conditions, joined with "; ", which Logger, Sms and
        // PauseService send.
        String msg = String.join("; ", met.values());
        for (ActionInfo action : alarm.getActionInfoList()) {
            String type = action.getActionType();
            boolean sysDefault = "MonitorRecord".equals(type) || "Logger".equals(type);
            // 动作在告警(ALARM)时执行; 未启用告警动作的策略只记录与打印日志
            if (!RecordState.ALARM.getDesc().equals(action.getState()) || (!sysDefault && !alarm.isActionEnabled())) {
                continue;
            }
            try {
                switch (type) {
                    case "MonitorRecord":
                        for (Map.Entry<MetricInfo, String> entry : met.entrySet()) {
                            // Writes one record per held condition, each under its own key.
                            record(alarm, entry.getKey(), entry.getValue(), alarmed);
                        }
                        break;
                    case "Logger":
                        LOGGER.warn("ha monitor alarm " + alarm.getName() + ": " + msg);
                        break;
                    case "Sms":
                        // the SMS API settings of 028's kdtx alarm (kdtx.alarm.sms.*)
                        Object smsConfig = Class.forName(ALARM_UTILS).getMethod("smsConfig").invoke(null);
                        for (String phone : JSON.parseObject(action.getConfig()).getString("phone").split(";")) {
                            Class.forName(SMS_UTILS).getMethod("sendSmsMessage", String.class, String.class, Map.class)
                                    .invoke(null, phone, alarm.getName() + ": " + msg, smsConfig);
                        }
                        break;
                    case "PauseService":
                        // Delegates to the executor registered as "pause", passing the policy name
                        // as indicator and the message as description.
                        ActionFactory.getExcutor("pause").withParam(new ActionParam().withIndicator(alarm.getName()).withDesc(msg)).execute();
                        break;
                    case "StopService":
                        stopService(alarm);
                        break;
                    default:
                        LOGGER.warn("ha monitor action " + type + " of alarm " + alarm.getName() + " not run: nothing in the build does it");
                }
            } catch (ClassNotFoundException e) {
                // Class.forName throws this when the target class is absent, and it is logged as a
                // warning rather than an error.
                LOGGER.warn("ha monitor action " + type + " of alarm " + alarm.getName() + " not run: " + e.getMessage() + " is not deployed");
            } catch (Exception e) {
                LOGGER.error("ha monitor action " + type + " of alarm " + alarm.getName() + " failed", e);
            }
        }
    }

    /**
     * 写(或更新)本实例本策略这个指标的 ALARM 记录, 新一次告警接管本IP、告警、指标已有的记录(已结束的也是);
     * 写库失败时记录仍在告警, 下个周期再写
     */
    private static void record(AlarmInfo alarm, MetricInfo metric, String msg, Set<String> alarmed) {
        // The same key is used by the records map and the alarmed set, so later cycles find this
        // record again and check keeps it open.
        String key = alarm.getId() + ":" + metric.getMetricName();
        alarmed.add(key);
        LocalDateTime now = LocalDateTime.now();
        // A new record is built only the first time the condition fires in this run. An existing
        // row for this IP, alarm name and metric lends only its id, so that row is overwritten
        // while the start time and counts begin afresh.
        RecordInfo record = records.computeIfAbsent(key, k -> {
            RecordInfo r = new RecordInfo();
            String ip = NetAddressUtils.getLocalIpAddress();
            Long id = AlarmRecordDbHelper.findRecordId(ip, alarm.getName(), metric.getMetricName());
            r.setId(id == null ? ID.genLongId() : id);
            r.setAppName(Instance.getAppName());
            r.setIp(ip);
            r.setAlarmId(alarm.getId());
            r.setMetricName(metric.getMetricName());
            r.setState(RecordState.ALARM);
            r.setStartTime(now);
            return r;
        });
        record.setAlarmName(alarm.getName());
        record.setLevel(metric.getLevel());
        record.setAlarmMsg(msg);
        record.setLastTime(now);
        // Adds one for every check in which the condition held.
        record.setTotalNumber(record.getTotalNumber() + 1);
        // Seconds since the first firing. Example: started at 10:00:00 and saved again at 10:02:00
        // gives 120.
        record.setDuration((int) Duration.between(record.getStartTime(), now).getSeconds());
        AlarmRecordDbHelper.saveRecord(record);
    }

    /**
     * 经 ServerManager 优雅停止本节点(只发起一次), 另起线程, 因停止服务时要等待活动请求
     */
    private static void stopService(AlarmInfo alarm) throws ReflectiveOperationException {
        // A stop that has already been requested is not repeated.
        if (stopping) {
            return;
        }
        // Looked up before the flag is set, so if ServerManager is missing the flag stays false
        // and a later firing tries again.
        Object manager = Class.forName(SERVER_MANAGER).getMethod("getManager").invoke(null);
        stopping = true;
        LOGGER.warn("ha monitor alarm " + alarm.getName() + " stops this node");
        // Read from the system property gov.grace.stop.wait.time. It is -1 when unset and is
        // passed on unchanged.
        int waitTime = Integer.getInteger("gov.grace.stop.wait.time", -1);
        new Thread(() -> {
            try {
                manager.getClass().getMethod("GracefulStopServer", int.class).invoke(manager, waitTime);
            } catch (ReflectiveOperationException e) {
                LOGGER.error("ha monitor stop service failed", e);
            }
        }, "ha-monitor-stop-service").start();
    }
}
