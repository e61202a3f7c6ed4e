/*
 * The immutable result every checker returns. The status is stored as the text of String.valueOf,
 * which lets any status enum be passed and turns a null status into the text null.
 */
package kd.bos.eye.api.loghealth.entity.result;

/**
 * One component's state in the log chain: its status code, the status text and what was seen.
 */
public class CheckResult {
    private final String status;
    private final String message;
    private final Object data;

    public CheckResult(Object status, String message, Object data) {
        this.status = String.valueOf(status);
        this.message = message;
        this.data = data;
    }

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public Object getData() { return data; }
}
