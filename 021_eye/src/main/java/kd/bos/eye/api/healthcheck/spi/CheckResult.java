/*
 * Base result of one health check: a status string and a message. ServiceCheckResult's factories
 * set the status to one of the three constants and add the target's identity.
 */
package kd.bos.eye.api.healthcheck.spi;

/**
 * The result of checking one target: status success, warn or error, and why.
 */
public class CheckResult {

    public static final String SUCCESS = "success";
    public static final String WARN = "warn";
    public static final String ERROR = "error";

    private String status;
    private String msg;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
