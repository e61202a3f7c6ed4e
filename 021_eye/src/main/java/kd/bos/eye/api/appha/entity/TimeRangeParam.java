/*
 * Holds the body of the health-page queries: an optional time range plus an ip and app name.
 * ExceptionQueryHandler.records uses the ip and app name only when they are not empty.
 */
package kd.bos.eye.api.appha.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A query range [start, end] as yyyy-MM-dd HH:mm:ss (empty: the last day), and a node (ip) or app
 * to narrow it to.
 */
public class TimeRangeParam {
    /**
     * This starts as an empty list, so an omitted range never leaves it null.
     */
    private List<String> dateTimeRange = new ArrayList<>();
    private String ip;
    private String appName;

    public List<String> getDateTimeRange() {
        return dateTimeRange;
    }

    public void setDateTimeRange(List<String> dateTimeRange) {
        // A null range is replaced with an empty list, so getDateTimeRange never returns null.
        this.dateTimeRange = dateTimeRange == null ? new ArrayList<>() : dateTimeRange;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
