/*
 * A static lookup with no state. Callers must treat -1 as unknown rather than as a level, since no
 * HealthLevel has a negative level.
 */
package kd.bos.mservice.monitor.healthmanage.cluster;

/**
 * The health of other instances as this node knows it. Nothing in the build brings another
 * instance's health to this node (the consumer does not read the status that a provider sends
 * back), so every instance is unknown.
 */
public class ClusterHealth {

    /**
     * @return the instance's HealthLevel level, -1 when unknown
     */
    public static int getHealth(String instanceId) {
        return -1;
    }
}
