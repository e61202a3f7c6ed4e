/*
 * Plain bean filled from a restart request; absent fields keep Java's defaults, so a missing
 * parallelType is 0 (one at a time) and a missing customWaitTime is 0 seconds.
 */
package kd.bos.ha.http.service.api.gracefulrestart.vo;

/**
 * A restart request: the action ("rollingRestart" or "singleRestart"), the seconds a node waits
 * for its running requests before it stops, the apps to restart and how their instances are
 * batched (ParallelType code).
 */
public class GracefulRestartForm {

    private String action;

    private int customWaitTime;

    /**
     * Stays null when the request names no apps.
     */
    private String[] selectAppNames;

    /**
     * Holds a ParallelType code; codeOfType turns it into the enum, or null for unknown values.
     */
    private int parallelType;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getCustomWaitTime() {
        return customWaitTime;
    }

    public void setCustomWaitTime(int customWaitTime) {
        this.customWaitTime = customWaitTime;
    }

    public String[] getSelectAppNames() {
        return selectAppNames;
    }

    public void setSelectAppNames(String[] selectAppNames) {
        this.selectAppNames = selectAppNames;
    }

    public int getParallelType() {
        return parallelType;
    }

    public void setParallelType(int parallelType) {
        this.parallelType = parallelType;
    }
}
