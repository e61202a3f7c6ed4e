/*
 * Mutable bean for one alarm policy, mapped to and from JSON by AlarmListParse through its getters
 * and setters. The two lists are created empty and are only ever extended through the add methods.
 */
package kd.bos.eye.api.alarm.config;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;

/**
 * 告警策略: 指标条件(全部满足或任一满足)与告警动作
 */
public class AlarmInfo {

    /**
     * Policy key. HAMonitor joins it with a metric name to key the records that are still
     * alarming.
     */
    private long id;
    private String name;
    private String des;
    /**
     * When false, HAMonitor still runs the MonitorRecord and Logger actions but skips all other
     * action types.
     */
    private boolean actionEnabled;
    /**
     * True means every metric condition must hold; false means any one is enough. Example: with
     * three conditions of which two hold, the policy fires only when this is false.
     */
    private boolean andMetric;
    /**
     * Starts empty and has no setter, so it is never replaced and only grows.
     */
    private List<MetricInfo> metricInfoList = new ArrayList<>();
    private List<ActionInfo> actionInfoList = new ArrayList<>();
    private String updateUser;
    private LocalDateTime updateTime;
    /**
     * May be null. HAMonitor treats null, or empty appNames, as applying to every app.
     */
    private AlarmExtInfo alarmExtInfo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public boolean isActionEnabled() {
        return actionEnabled;
    }

    public void setActionEnabled(boolean actionEnabled) {
        this.actionEnabled = actionEnabled;
    }

    public boolean isAndMetric() {
        return andMetric;
    }

    public void setAndMetric(boolean andMetric) {
        this.andMetric = andMetric;
    }

    /**
     * Returns the live list, not a copy, so any change a caller makes is seen by the policy.
     */
    public List<MetricInfo> getMetricInfoList() {
        return metricInfoList;
    }

    /**
     * Appends to the list rather than replacing it. A null list argument is ignored.
     */
    public void addMetricInfoList(List<MetricInfo> metricInfos) {
        if (metricInfos != null) {
            metricInfoList.addAll(metricInfos);
        }
    }

    public List<ActionInfo> getActionInfoList() {
        return actionInfoList;
    }

    public void addActionInfoList(List<ActionInfo> actionInfos) {
        if (actionInfos != null) {
            actionInfoList.addAll(actionInfos);
        }
    }

    /**
     * Unlike the list adder, a null element is added as it is.
     */
    public void addActionInfo(ActionInfo actionInfo) {
        actionInfoList.add(actionInfo);
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    /**
     * 只存于数据库, 不在告警策略的JSON中
     */
    @JsonIgnore
    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    @JsonIgnore
    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

    public AlarmExtInfo getAlarmExtInfo() {
        return alarmExtInfo;
    }

    public void setAlarmExtInfo(AlarmExtInfo alarmExtInfo) {
        this.alarmExtInfo = alarmExtInfo;
    }
}
