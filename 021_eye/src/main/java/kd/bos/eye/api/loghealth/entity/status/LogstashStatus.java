/*
 * Logstash health states, each pairing a lowercase code, which getStatus and toString return, with
 * a Chinese description covering input, output, backlog or shutdown.
 */
package kd.bos.eye.api.loghealth.entity.status;

public enum LogstashStatus {
    FINE("fine", "Logstash运行正常，数据输入正常，数据输出正常。"),
    BACKLOG("backlog", "Logstash运行正常，数据存在堆积，堆积原因需要进一步分析。"),
    SHUTDOWN("shutdown", "Logstash已宕机。"),
    UNKNOWN("unknown", "Logstash运行正常，数据输入和输出状态需要进一步分析。");

    private final String status;
    private final String desc;

    LogstashStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return this.status;
    }
}
