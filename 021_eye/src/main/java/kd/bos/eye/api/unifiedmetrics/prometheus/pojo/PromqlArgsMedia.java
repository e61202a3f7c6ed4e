/*
 * Bean of the strings put into a PromQL template such as PromJsonParseHelper.getExpression
 * returns, whose placeholders are #metric, #label, #group, #interval, #n and #convert. labels maps
 * label names to the values to filter on. The other values, topN included, are kept as text.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

import java.util.Map;

/**
 * Values put into a PromQL template.
 */
public class PromqlArgsMedia {

    private String metrics;
    private String group;
    private Map<String, String> labels;
    private String interval;
    private String topN;
    private String unitExp;

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getTopN() {
        return topN;
    }

    public void setTopN(String topN) {
        this.topN = topN;
    }

    public String getUnitExp() {
        return unitExp;
    }

    public void setUnitExp(String unitExp) {
        this.unitExp = unitExp;
    }
}
