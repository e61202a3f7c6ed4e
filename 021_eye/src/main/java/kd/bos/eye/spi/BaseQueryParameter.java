/*
 * Plain bean for one metric query. The start and end times are kept as strings, and all fields are
 * null until set.
 */
package kd.bos.eye.spi;

import java.util.Map;

/**
 * Query of one dashboard metric: the metric name picks the IMetricsData extension.
 */
public class BaseQueryParameter {

    private String metrics;
    private String startTime;
    private String endTime;
    /**
     * Holds extra parameters beyond the fixed fields. The setter stores the caller's map itself,
     * and nothing here checks its content.
     */
    private Map<String, String> extensionParameter;

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Map<String, String> getExtensionParameter() {
        return extensionParameter;
    }

    public void setExtensionParameter(Map<String, String> extensionParameter) {
        this.extensionParameter = extensionParameter;
    }
}
