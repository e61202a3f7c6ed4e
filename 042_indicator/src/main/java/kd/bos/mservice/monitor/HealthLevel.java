/*
 * Four ordered levels. MserviceStatusManger uses the numeric level as an array index, so any new
 * value must keep the levels dense from 0.
 */
package kd.bos.mservice.monitor;

/**
 * A node's health, in rising severity (the level compares: BUSY.getLevel() <= level means busy
 * or worse).
 */
public enum HealthLevel {
    NORMAL(0), BUSY(1), OVERLOAD(2), ERROR(3);

    private final int level;

    HealthLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
