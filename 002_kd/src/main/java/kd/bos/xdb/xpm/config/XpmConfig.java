/*
 * Holds the XPM switches, thresholds and export settings as static fields that start from in-code
 * defaults. The static block registers each field with a ConfigurationUtil observer under an
 * "xdb.xpm.*" key, and each callback assigns the new value to its field. Callers read through the
 * static getters every time, so a value the observers apply is seen on the next read instead of
 * being cached. The two string keys are turned into enum constants, and an unknown name falls back
 * to a fixed constant.
 */
package kd.bos.xdb.xpm.config;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.xpm.exporter.ExporterType;
import kd.bos.xdb.xpm.exporter.alarm.AlarmType;

public final class XpmConfig {
    private static boolean enabled = false;
    private static boolean filterShardingQuery = true;
    private static boolean alarmEnabled = true;
    private static int alarmShardingTableCount = 5;
    private static int alarmTotalSpent = 5 * 1000;
    private static boolean executeError = false;
    private static boolean updateShardingField = true;
    private static boolean distinctSqlMetric = false;
    private static boolean exportLogEachMetrics = false;
    /**
     * Upper bound on metrics buffered by ExporterService before new ones are discarded. The
     * buffer's initial capacity is also sized from it when that class loads.
     */
    private static int         exportQueue = 10000;
    /**
     * Used as the millisecond timeout of Object.wait in the export loop, so 60 * 1000 = 60000 ms
     * lets a batch wait at most one minute.
     */
    private static int exportInterval = 60 * 1000;
    /**
     * With dummy, ExporterService never queues metrics, so the exporter thread has nothing to
     * export.
     */
    private static ExporterType exportType = ExporterType.dummy;
    private static AlarmType    alarmType  = AlarmType.bill;
    private static boolean enableMetricClean = true;
    private static long topRemain = 100000L;
    private static int  cleanInterval = 60;

    static {
        ConfigurationUtil.observeBoolean("xdb.xpm.enable",
                enabled, v -> enabled = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.filter.onlyShardingQuery",
                filterShardingQuery, v -> filterShardingQuery = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.alarm.enable",
                alarmEnabled, v -> alarmEnabled = v);
        ConfigurationUtil.observeInteger("xdb.xpm.alarm.shardingTableCount",
                alarmShardingTableCount, v -> alarmShardingTableCount = v);
        ConfigurationUtil.observeInteger("xdb.xpm.alarm.totalSpent",
                alarmTotalSpent, v -> alarmTotalSpent = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.alarm.executeError",
                executeError, v -> executeError = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.alarm.updateShardingField",
                updateShardingField, v -> updateShardingField = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.alarm.distinctSqlMetric",
                distinctSqlMetric, v -> distinctSqlMetric = v);
        // Maps the configured name to an AlarmType constant, falling back to bill when the name
        // matches no constant.
        ConfigurationUtil.observeString("xdb.xpm.alarm.type",
                alarmType.name(), v -> {
                    try {
                        // Enum valueOf throws for a null or unmatched name, which the catch turns
                        // into bill. Names must match the constant exactly, so "Bill" also falls
                        // back.
                        alarmType = AlarmType.valueOf(v);
                    } catch (Exception e) {
                        alarmType = AlarmType.bill;
                    }
                });
        ConfigurationUtil.observeBoolean("xdb.xpm.export.logEachMetrics",
                exportLogEachMetrics, v -> exportLogEachMetrics = v);
        ConfigurationUtil.observeInteger("xdb.xpm.export.queue",
                exportQueue, v -> exportQueue = v);
        ConfigurationUtil.observeInteger("xdb.xpm.export.interval",
                exportInterval, v -> exportInterval = v);
        // Same mapping as the alarm type, with dummy as the fallback. For example, "Log" does not
        // match log and selects dummy.
        ConfigurationUtil.observeString("xdb.xpm.export.type",
                exportType.name(), v -> {
                    try {
                        exportType = ExporterType.valueOf(v);
                    } catch (Exception e) {
                        exportType = ExporterType.dummy;
                    }
                });
        ConfigurationUtil.observeBoolean("xdb.xpm.clean.enable",
                enableMetricClean, v -> enableMetricClean = v);
        ConfigurationUtil.observeLong("xdb.xpm.clean.topRemain",
                topRemain, v -> topRemain = v);
        ConfigurationUtil.observeInteger("xdb.xpm.clean.interval",
                cleanInterval, v -> cleanInterval = v);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isFilterShardingQuery() {
        return filterShardingQuery;
    }

    public static boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public static int getAlarmShardingTableCount() {
        return alarmShardingTableCount;
    }

    public static int getAlarmTotalSpent() {
        return alarmTotalSpent;
    }

    public static boolean isAlarmExecuteError() {
        return executeError;
    }

    public static boolean isAlarmupdateShardingField() {
        return updateShardingField;
    }

    public static boolean isAlarmDistinctSqlMetric() {
        return distinctSqlMetric;
    }

    public static boolean isExportLogEachMetrics() {
        return exportLogEachMetrics;
    }

    public static int getExportQueue() {
        return exportQueue;
    }

    /**
     * Widens the int field to long, the type Object.wait takes.
     */
    public static long getExportInterval() {
        return exportInterval;
    }

    public static ExporterType getExportType() {
        return exportType;
    }

    public static AlarmType getAlarmType() {
        return alarmType;
    }

    /**
     * Overrides the alarm type in code. A later call of the xdb.xpm.alarm.type observer assigns
     * the field again and replaces this value.
     */
    public static void setAlarmType(AlarmType alarmType) {
        XpmConfig.alarmType = alarmType;
    }

    public static boolean isEnableMetricClean() {
        return enableMetricClean;
    }

    public static long getTopRemain() {
        return topRemain;
    }

    public static int getCleanInterval() {
        return cleanInterval;
    }
}
