/*
 * One sample as read back by the metrics DAO from a metrics document.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

/**
 * One metric sample of an instance.
 */
public class MetricsResultData {

    /**
     * Copied as text; null when the document lacks the field.
     */
    private String appName;
    private String instanceId;
    private String ip;
    /**
     * Epoch milliseconds; 0 when the document has no timestamp.
     */
    private long timestamp;
    /**
     * Value of the queried metric; 0 when the document lacks it.
     */
    private double val;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getVal() {
        return val;
    }

    public void setVal(double val) {
        this.val = val;
    }
}
