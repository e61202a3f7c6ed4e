/*
 * Lists the monitor actions. Each action pairs a display name from the "bos-eye" resource bundle
 * with a fixed camel-case number that serves as its identifier. The two static lookups scan every
 * constant and match one of these fields case-insensitively, returning null when nothing matches.
 */
package kd.bos.monitor.home;

import kd.bos.bundle.BosRes;

/**
 * 模块/action枚举
 */
public enum ActionEnum {

    /**
     * 线程堆栈
     */
    THREADSTACK(BosRes.get("bos-eye", "ActionEnum_0", "线程堆栈"), "threadStack"),

    /**
     * 系统属性
     */
    SYSTEMATTRIBUTES(BosRes.get("bos-eye", "ActionEnum_1", "系统属性"), "systemAttributes"),

    /**
     * 节点日志查询
     */
    NODELOGQUERY(BosRes.get("bos-eye", "ActionEnum_2", "节点日志查询"), "nodeLogQuery"),

    /**
     * 实时监控
     */
    REALTIMEMONITOR(BosRes.get("bos-eye", "ActionEnum_3", "实时监控"), "realTimeMonitor"),

    /**
     * 连接池监控
     */
    CONNECTIONPOOLMONITOR(BosRes.get("bos-eye", "ActionEnum_4", "连接池监控"), "connectionPoolMonitor"),

    /**
     * 数据源
     */
    DATASOURCE(BosRes.get("bos-eye", "ActionEnum_6", "数据源"), "dataSource"),

    /**
     * 分布式锁
     */
    DLOCK(BosRes.get("bos-eye", "ActionEnum_7", "分布式锁"), "dlock"),

    /***
     * 内存对象信息
     */
    MEMORYOBJECT(BosRes.get("bos-eye", "ActionEnum_9", "内存对象信息"), "memoryObject"),

    /**
     * Unlike the other constants, both fields here are the literal text "algox", with no bundle
     * lookup.
     */
    ALGOX("algox","algox"),

    /***
     * 测速
     */
    TESTSPEED(BosRes.get("bos-eye", "ActionEnum_10", "测速"), "testSpeed"),

    /***
     * 服务状态
     */
    SERVICESTATUS(BosRes.get("bos-eye", "ActionEnum_11", "服务状态"), "serviceStatus"),

    /***
     * 暂停服务
     */
    STOPSERVICE(BosRes.get("bos-eye", "ActionEnum_12", "暂停服务"), "stopService"),

    /***
     * 恢复服务
     */
    RECOVERYSERVICE(BosRes.get("bos-eye", "ActionEnum_13", "恢复服务"), "recoveryService"),
    /***
     * 健康负载监控
     */
    LOADBLANCE(BosRes.get("bos-eye", "ActionEnum_14", "健康负载监控"), "loadBalance");


    /**
     * 模块名称
     */
    private String name;

    /**
     * 业务模块唯一标识
     */
    private String number;

    /**
     * The name holds the text that BosRes returned when the enum class was initialized.
     */
    ActionEnum(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The loop does not stop at a match, so if two names were equal ignoring case, the later
     * constant would win. A null argument matches nothing, because equalsIgnoreCase returns false
     * for null.
     */
    public static ActionEnum valueOfName(String name) {
        ActionEnum result = null;
        ActionEnum[] types = values();
        for (ActionEnum type : types) {
            if (type.name.equalsIgnoreCase(name)) {
                result = type;
            }
        }
        return result;
    }

    /**
     * Looks up by the fixed number, so "DLOCK" and "dlock" both return DLOCK, while a null or
     * unknown number returns null.
     */
    public static ActionEnum valueOfNumber(String number) {
        ActionEnum result = null;
        ActionEnum[] types = values();
        for (ActionEnum type : types) {
            if (type.number.equalsIgnoreCase(number)) {
                result = type;
            }
        }
        return result;
    }
}
