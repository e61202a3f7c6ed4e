/*
 * Elasticsearch health states, each pairing a lowercase code with a Chinese description for
 * display.
 */
package kd.bos.eye.api.loghealth.entity.status;

public enum ESStatus {
    FINE("fine", "ES运行正常，数据写入正常。"),
    SHUTDOWN("shutdown", "ES已宕机。"),
    UNKNOWN("unknown", "ES运行正常，数据写入状态需要进一步分析。");

    private final String status;
    private final String desc;

    ESStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Serialising or printing a constant yields the short code, such as "shutdown", rather than
     * the constant name.
     */
    @Override
    public String toString() {
        return this.status;
    }
}
