/*
 * Five comparisons, each with the symbol stored in MetricInfo and matched by HAMonitor. Each also
 * has a label looked up through Resources once, when the enum is loaded.
 */
package kd.bos.eye.api.alarm.config.metric;

import kd.bos.util.resource.Resources;

/**
 * 指标值与阈值的比较方式
 */
public enum CompareOperater {
    GT(">", Resources.getString("大于", "CompareOperater_0", "bos-eye")),
    GE(">=", Resources.getString("大于等于", "CompareOperater_1", "bos-eye")),
    LT("<", Resources.getString("小于", "CompareOperater_2", "bos-eye")),
    LE("<=", Resources.getString("小于等于", "CompareOperater_3", "bos-eye")),
    EQ("=", Resources.getString("等于", "CompareOperater_4", "bos-eye"));

    private final String code;
    private final String desc;

    CompareOperater(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Delegates to values(), so every call returns a new array that callers may change freely.
     */
    public static CompareOperater[] getAllEnums() {
        return CompareOperater.values();
    }
}
