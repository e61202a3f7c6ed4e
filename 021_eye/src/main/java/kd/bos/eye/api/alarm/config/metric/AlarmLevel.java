/*
 * Defines three alarm severities, each with a fixed code and a description looked up from the
 * "bos-eye" resources when the enum loads.
 */
package kd.bos.eye.api.alarm.config.metric;

import kd.bos.util.resource.Resources;

/**
 * 告警级别
 */
public enum AlarmLevel {
    /**
     * The second argument is the fallback text, used when the resource key has no translation.
     */
    LOW("LOW", Resources.getString("一般级告警", "AlarmLevel_0", "bos-eye")),
    SERIOUS("SERIOUS", Resources.getString("严重级告警", "AlarmLevel_1", "bos-eye")),
    DISASTER("DISASTER", Resources.getString("灾难级告警", "AlarmLevel_2", "bos-eye"));
    private String code;
    private String desc;

    AlarmLevel(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * The setters change the shared constant itself, so a change is seen by every user in the JVM.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static AlarmLevel[] getAllEnums() {
        return AlarmLevel.values();
    }

    /**
     * Matches on the localized description, not the code, and returns null when nothing matches.
     */
    public static AlarmLevel getValueOf(String des) {
        AlarmLevel[] enumArr = AlarmLevel.values();
        for (AlarmLevel tempEnum : enumArr) {
            if (tempEnum.desc.equals(des)) {
                return tempEnum;
            }
        }
        return null;
    }
}
