/*
 * The two outcomes of the config check, each with a short code and a description for display.
 */
package kd.bos.eye.api.loghealth.entity.status;

public enum ConfigStatus {
    CORRECT("correct", "日志配置完整。"),
    ERROR("error", "日志配置不完整。");

    private final String status;
    private final String desc;

    ConfigStatus(String status, String desc) {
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
        // Returning the code makes String.valueOf, and so CheckResult, store correct or error.
        return this.status;
    }
}
