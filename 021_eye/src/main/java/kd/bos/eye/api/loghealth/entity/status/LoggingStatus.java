/*
 * Log delivery states into Elasticsearch. The descriptions give the delay bands: under 3 seconds,
 * 3 seconds to 60 minutes, and beyond 60 minutes or ES down. The description is read through
 * getMessage, not getDesc.
 */
package kd.bos.eye.api.loghealth.entity.status;

public enum LoggingStatus {
    SUCCESS("success", "日志写入到ES延迟小于3秒。"),
    BLOCKING("blocking", "日志写入到ES延迟大于3秒且小于60分钟。"),
    ERROR("error", "日志写入到ES延迟大于60分钟或者ES已宕机。");
    private final String status;
    private final String desc;

    LoggingStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return desc;
    }

    @Override
    public String toString() {
        return this.status;
    }
}
