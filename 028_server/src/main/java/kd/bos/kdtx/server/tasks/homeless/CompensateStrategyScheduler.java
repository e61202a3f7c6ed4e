/*
 * Holds the xids waiting for AutoCompensateTask, each with the time it joined.
 */
package kd.bos.kdtx.server.tasks.homeless;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transactions handed over to automatic compensation (AutoCompensateTask) once the retry
 * tasks gave up on them, kept per node.
 */
public class CompensateStrategyScheduler {

    /**
     * The map is static and kept in memory, so every instance shares it and it does not survive a
     * restart.
     */
    private static final Map<String, Long> waiting = new ConcurrentHashMap<>();

    public void joinAutoCompensate(String xid) {
        if (xid != null) {
            // putIfAbsent keeps the first join time when an xid is joined twice.
            waiting.putIfAbsent(xid, System.currentTimeMillis());
        }
    }

    public void autoCompensateComplete(String xid) {
        if (xid != null) {
            waiting.remove(xid);
        }
    }

    public Set<String> getWaitingXids() {
        // Returns the live view, so later joins and removals show through it.
        return waiting.keySet();
    }
}
