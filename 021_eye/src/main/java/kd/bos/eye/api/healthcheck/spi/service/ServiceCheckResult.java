/*
 * Adds the checked service's app name and instance id to a CheckResult. Results are built through
 * three static factories, each of which fixes the status constant.
 */
package kd.bos.eye.api.healthcheck.spi.service;

import kd.bos.eye.api.healthcheck.spi.CheckResult;

/**
 * The health of one service instance.
 */
public class ServiceCheckResult extends CheckResult {

    /**
     * Names the target together with instanceId; both appear in the JSON the handler writes back
     * through their getters.
     */
    private String appName;
    private String instanceId;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * A success carries a null message.
     */
    public static ServiceCheckResult success(String appName, String instanceId) {
        return of(SUCCESS, appName, instanceId, null);
    }

    public static ServiceCheckResult warn(String appName, String instanceId, String msg) {
        return of(WARN, appName, instanceId, msg);
    }

    public static ServiceCheckResult error(String appName, String instanceId, String msg) {
        return of(ERROR, appName, instanceId, msg);
    }

    /**
     * Shared builder: every factory returns a new, fully set object, so no result is ever shared
     * between calls.
     */
    private static ServiceCheckResult of(String status, String appName, String instanceId, String msg) {
        ServiceCheckResult result = new ServiceCheckResult();
        result.setStatus(status);
        result.setAppName(appName);
        result.setInstanceId(instanceId);
        result.setMsg(msg);
        return result;
    }
}
