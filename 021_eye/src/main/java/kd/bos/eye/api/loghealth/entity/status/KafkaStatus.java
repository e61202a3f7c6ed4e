/*
 * Kafka health states, each pairing a lowercase code, which getStatus and toString both return,
 * with a Chinese description from getDesc.
 */
package kd.bos.eye.api.loghealth.entity.status;

public enum KafkaStatus {
    FINE("fine", "Kafka运行正常，数据写入正常，数据消费正常。"),
    BACKLOG("backlog", "Kafka运行正常，数据存在堆积，堆积原因需要进一步分析。"),
    UNKNOWN("unknown", "Kafka运行正常，数据写入和消费状态需要进一步分析。"),
    /**
     * Its code is "shutdown", which is what callers see when it is printed.
     */
    SHUTSOWN("shutdown", "Kafka已宕机。");
    private final String status;
    private final String desc;

    KafkaStatus(String status, String desc) {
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
