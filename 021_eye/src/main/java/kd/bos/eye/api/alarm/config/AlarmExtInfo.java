/*
 * Bean for extra alarm settings. Its one property is read by HAMonitor to limit an alarm to the
 * listed apps.
 */
package kd.bos.eye.api.alarm.config;

/**
 * 告警策略的扩展信息
 */
public class AlarmExtInfo {

    /**
     * 告警策略作用的应用, 逗号分隔, 为空时作用于全部应用
     */
    private String appNames;

    public String getAppNames() {
        return appNames;
    }

    public void setAppNames(String appNames) {
        this.appNames = appNames;
    }
}
