/*
 * One point of the response time series, built by queryAvgRt.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

/**
 * Average response time of one time slot.
 */
public class AverageRt {

    /**
     * Minute key in "yyyy-MM-dd HH:mm", as produced by the per-minute grouping.
     */
    private String timeStr;
    /**
     * Mean of that minute's averageRt values.
     */
    private double averageRt;

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    public double getAverageRt() {
        return averageRt;
    }

    public void setAverageRt(double averageRt) {
        this.averageRt = averageRt;
    }
}
