/*
 * One group of the list that provide() returns. fastjson fills type, name and metrics from the
 * JSON, and UnifiedMetricInfoHandler searches the groups in list order for an item.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import java.util.List;

/**
 * A group of metrics (e.g. JVM, database) of the metric dictionary.
 */
public class UnifiedMetrics {

    private String type;
    private String name;
    private List<SpecificSourceMetrics> metrics;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SpecificSourceMetrics> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<SpecificSourceMetrics> metrics) {
        this.metrics = metrics;
    }
}
