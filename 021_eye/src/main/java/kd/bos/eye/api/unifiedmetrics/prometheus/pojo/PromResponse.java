/*
 * Bean of the whole Prometheus answer. status is "success" or "error"; on error, errorType and
 * error explain why and data can be absent, so read status before data.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

/**
 * A Prometheus HTTP API answer.
 */
public class PromResponse {

    private String status;
    private PromData data;
    private String errorType;
    private String error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public PromData getData() {
        return data;
    }

    public void setData(PromData data) {
        this.data = data;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
