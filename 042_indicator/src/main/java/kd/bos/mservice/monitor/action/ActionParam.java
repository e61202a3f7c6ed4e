/*
 * A fluent builder: each with method sets one field and returns this. Only waitSeconds is read
 * back, and toString gives the text the actions log.
 */
package kd.bos.mservice.monitor.action;

/**
 * What an action acts on: the indicator that asked, its detail and level, and how long to wait.
 */
public class ActionParam {

    private String indicator;
    private String desc;
    private int level;
    /**
     * Left unset it is 0, which makes RestartAction exit without waiting.
     */
    private int waitSeconds;

    public ActionParam withIndicator(String indicator) {
        this.indicator = indicator;
        return this;
    }

    public ActionParam withDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public ActionParam withLevel(int level) {
        this.level = level;
        return this;
    }

    public ActionParam withWaitSeconds(int waitSeconds) {
        this.waitSeconds = waitSeconds;
        return this;
    }

    public int getWaitSeconds() {
        return waitSeconds;
    }

    @Override
    public String toString() {
        return "indicator " + indicator + ", level " + level + ": " + desc;
    }
}
