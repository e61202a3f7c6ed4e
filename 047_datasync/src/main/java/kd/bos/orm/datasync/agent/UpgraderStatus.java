/*
 * Counts nested begin/end pairs in one process-wide atomic counter; the node is upgrading while
 * the count is above zero.
 */
package kd.bos.orm.datasync.agent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 本节点dts升级状态: begin()与end()之间为升级中, 可嵌套
 */
public enum UpgraderStatus {

    status;

    private final AtomicInteger running = new AtomicInteger();

    public void begin() {
        running.incrementAndGet();
    }

    public void end() {
        // An unmatched end stays at zero instead of going negative: begin, end, end leaves 0.
        running.updateAndGet(v -> v > 0 ? v - 1 : 0);
    }

    public boolean isUpgradering() {
        return running.get() > 0;
    }
}
