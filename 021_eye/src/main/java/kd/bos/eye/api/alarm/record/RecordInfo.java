/*
 * Carries one alarm record as a mutable bean: every field has a plain getter and setter, with no
 * checks and no defaults beyond Java's zero and null. ExceptionQueryHandler.records fetches these
 * records per state and filters them by start time, ip and app name. ExceptionQueryHandler then
 * counts them per node, and ExceptionDetailsHandler turns each one into a JSON row.
 */
package kd.bos.eye.api.alarm.record;

import java.time.LocalDateTime;

import kd.bos.eye.api.alarm.record.enums.RecordState;

/**
 * 一条告警记录(T_MONITOR_ALARM_RECORD): 某实例上某告警策略的一个指标从开始告警到恢复
 */
public class RecordInfo {

    /**
     * ExceptionDetailsHandler sends this id through String.valueOf, so it reaches the client as
     * text and keeps every digit of the long.
     */
    private long id;
    private String appName;
    /**
     * 告警实例的IP
     */
    private String ip;
    private long alarmId;
    private String alarmName;
    private String level;
    private String metricName;
    /**
     * Records are queried once per RecordState value, so this state decides which of those queries
     * returns the record. It is rendered with String.valueOf, so a null state becomes "null".
     */
    private RecordState state;
    private String alarmMsg;
    /**
     * This is the only time used for range filtering. A record with a null start is skipped, and
     * the value is read in the JVM's default zone before it is compared.
     */
    private LocalDateTime startTime;
    /**
     * This is rendered with String.valueOf, so a missing last time reaches the client as the text
     * "null".
     */
    private LocalDateTime lastTime;
    /**
     * ExceptionDetailsHandler passes this count as a number, not as text.
     */
    private int totalNumber;
    private int duration;
    private LocalDateTime restoreTime;
    private String extJson;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public RecordState getState() {
        return state;
    }

    public void setState(RecordState state) {
        this.state = state;
    }

    public String getAlarmMsg() {
        return alarmMsg;
    }

    public void setAlarmMsg(String alarmMsg) {
        this.alarmMsg = alarmMsg;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getLastTime() {
        return lastTime;
    }

    public void setLastTime(LocalDateTime lastTime) {
        this.lastTime = lastTime;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public LocalDateTime getRestoreTime() {
        return restoreTime;
    }

    public void setRestoreTime(LocalDateTime restoreTime) {
        this.restoreTime = restoreTime;
    }

    public String getExtJson() {
        return extJson;
    }

    public void setExtJson(String extJson) {
        this.extJson = extJson;
    }
}
