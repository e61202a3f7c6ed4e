/*
 * An immutable snapshot: a change of level replaces the whole object, so a reference already
 * handed out keeps its level.
 */
package kd.bos.mservice.monitor;

import java.io.Serializable;

/**
 * This node's status, as a provider sends it back with each RPC result: the node's health level
 * from the last inspection of its indicators.
 */
public class MserviceStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The levels as numbers (those of HealthLevel).
     */
    public static class Level {
        /**
         * Has the same number as the level of HealthLevel.BUSY, for code that compares plain ints.
         */
        public static final int BUSY = 1;
    }

    private final HealthLevel nodeHealthLevel;

    public MserviceStatus(HealthLevel nodeHealthLevel) {
        this.nodeHealthLevel = nodeHealthLevel;
    }

    public HealthLevel getNodeHealthLevel() {
        return nodeHealthLevel;
    }
}
