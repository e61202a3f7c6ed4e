/*
 * A mutable bean for a config check's answer: whether log.config is complete, a message and the
 * parsed configuration. Its setters fill each field one at a time after construction.
 */
package kd.bos.eye.api.loghealth.entity.result;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.status.ConfigStatus;

public class ConfigCheckResult {
    private ConfigStatus configStatus;
    private String message;
    private LogConfig logConfig;

    public ConfigStatus getConfigStatus() { return configStatus; }
    public void setConfigStatus(ConfigStatus configStatus) { this.configStatus = configStatus; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public LogConfig getLogConfig() { return logConfig; }
    public void setLogConfig(LogConfig logConfig) { this.logConfig = logConfig; }
}
