/*
 * Lists the JVM metrics that alarms can watch, pairing each metric name with the unit its values
 * are read in.
 */
package kd.bos.eye.api.alarm.config.metric;

//  支持监控的指标设置

public enum SupportMetric {
    /**
     * Usage metrics are in "Percent", thread metrics in "Count", and used-memory metrics in
     * "Megabytes".
     */
    MEMORY_HEAP_USAGE("kd.metrics.jvm.memory.heap.usage", "Percent"),
    MEMORY_NON_HEAP_USAGE("kd.metrics.jvm.memory.non-heap.usage","Percent"),
    MEMORY_TOTAL_USAGE("kd.metrics.jvm.memory.total.usage","Percent"),
    THREAD_COUNT("kd.metrics.jvm.thread.count","Count"),
    THREAD_DEADLOCK_COUNT("kd.metrics.jvm.thread.deadlock.count","Count"),
    THREAD_BLOCKED_COUNT("kd.metrics.jvm.thread.blocked.count","Count"),
    MEMORY_HEAP_USED("kd.metrics.jvm.memory.heap.used", "Megabytes"),
    MEMORY_NON_HEAP_USED("kd.metrics.jvm.memory.non-heap.used","Megabytes"),
    MEMORY_TOTAL_USED("kd.metrics.jvm.memory.total.used","Megabytes");

    private String metricName;

    private String unit;

    SupportMetric(String metricName, String unit) {
        this.metricName = metricName;
        // Both fields are set only here and have no setters, so each constant keeps its name and
        // unit.
        this.unit = unit;;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getUnit() {
        return unit;
    }
}
