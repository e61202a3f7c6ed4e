/*
 * Holds the built-in monitor config defaults, filled once in a static initializer, that
 * ConfigDbHelper.initConfigToDb reconciles into T_MONITOR_CONFIG. Each entry's key, value, module
 * number, version and description become a row. Removing an entry deletes its row, and raising its
 * version overwrites the stored row, value included, on the next reconciliation.
 */
package kd.bos.eye.config.custom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/**
 * @description: 默认自带的配置项
 */
public class DefaultConfig {

    // 预设的默认配置
    public static final List<ConfigInfo> DEFAULT_CONFIG_LIST = new ArrayList<>();

    static {
        // 操作日志模块默认的配置
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.oplog.enable", "true", ConfigModule.OP_CONFIG, 2 ,"操作日志开关"));
        // At version 1, an existing row for this key is never rewritten. Raising the version to 2
        // would reset the stored value to 30.
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.oplog.save.days", "30", ConfigModule.OP_CONFIG, 1 ,"操作日志数据保存天数"));
        // 告警管理模块默认的配置
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.monitor.config.enable", "false", ConfigModule.ALARM_CONFIG, 1 ,"告警开关"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.monitor.config.interval", "15", ConfigModule.ALARM_CONFIG, 1 ,"告警刷新频率（单位秒）"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.mc.config.init", "false", ConfigModule.ALARM_CONFIG, 1 ,"告警旧配置初始化"));
        // 拓扑穿透分析模块默认的配置
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.topo.threshold.normal",  "5",  ConfigModule.TOPOLOGY_CONFIG, 1  , "拓扑穿透分析->小于该值(单位秒)为正常"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.topo.threshold.slow",  "10",  ConfigModule.TOPOLOGY_CONFIG, 1  , "拓扑穿透分析->大于该值(单位秒)为慢"));
        // 优先级线程池默认的配置
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.maxsize.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG, 1  , "优先级线程池,最大线程数最大值"));
        // The thread-pool limits come from ThreadPoolStrategyImpl constants converted with
        // String.valueOf, so these defaults follow those constants.
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.overflow.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG, 1  , "优先级线程池,超限线程数最大值"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.tasktype.queuesize.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG, 1  , "优先级线程池,任务类型队列大小最大值"));
        // 大盘管理
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.dashboard.metric.storage.type", "prometheus", ConfigModule.DASHBOARD_CONFIG, 1  , "大盘指标数据来源"));
        // Empty defaults are stored as empty strings, and getValueByKey(key, default) treats them
        // as unset.
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.dashboard.metric.storage.url", "", ConfigModule.DASHBOARD_CONFIG, 1  , "大盘指标数据来源URL"));
        // 第三方应用添加
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.url", "", ConfigModule.THIRD_MONITOR_CONFIG, 1  , "PMM地址"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.user", "", ConfigModule.THIRD_MONITOR_CONFIG, 1  , "PMM用户名"));
        // The listing queries in ConfigDbHelper return this key's value masked.
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.password", "", ConfigModule.THIRD_MONITOR_CONFIG, 1  , "PMM密码"));
    }

}
