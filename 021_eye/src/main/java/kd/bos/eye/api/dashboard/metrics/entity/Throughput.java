/*
 * One point of the throughput series, built by queryThroughput.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

/**
 * Throughput of one time slot.
 */
public class Throughput {

    /**
     * Minute key in "yyyy-MM-dd HH:mm".
     */
    private String timeStr;
    /**
     * Sum of successQps over the documents of that minute.
     */
    private double throughput;

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    public double getThroughput() {
        return throughput;
    }

    public void setThroughput(double throughput) {
        this.throughput = throughput;
    }
}
