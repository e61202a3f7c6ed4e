/*
 * Bean for one metric condition of a policy. It is kept as plain strings and a double so it maps
 * straight to the policy JSON, and HAMonitor resolves the strings when it checks.
 */
package kd.bos.eye.api.alarm.config.metric;

/**
 * 告警策略的一个指标条件: 指标按统计方式计算后与阈值比较, 满足时按级别告警
 */
public class MetricInfo {

    /**
     * 指标名, 如 kd.metrics.jvm.memory.heap.usage (SupportMetric)
     */
    private String metricName;
    /**
     * MetricStatistic 的描述, 如 Average
     */
    private String statistic;
    /**
     * CompareOperater 的code, 如 &gt;
     */
    private String compareOperater;
    /**
     * HAMonitor compares this with the statistic after unit conversion. A usage threshold is
     * therefore in percent (75 for 75%), and a memory one is in megabytes.
     */
    private double threshold;
    /**
     * AlarmLevel 的code
     */
    private String level;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getStatistic() {
        return statistic;
    }

    public void setStatistic(String statistic) {
        this.statistic = statistic;
    }

    public String getCompareOperater() {
        return compareOperater;
    }

    public void setCompareOperater(String compareOperater) {
        this.compareOperater = compareOperater;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
