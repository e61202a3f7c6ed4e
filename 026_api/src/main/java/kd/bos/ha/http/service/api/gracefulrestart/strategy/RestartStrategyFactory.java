/*
 * Hands out one shared BatchRestartStrategy for every form, so the strategy must keep no state
 * between restarts.
 */
package kd.bos.ha.http.service.api.gracefulrestart.strategy;

import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;

public class RestartStrategyFactory {

    private static final RestartStrategy BATCH = new BatchRestartStrategy();

    /**
     * Every parallel type is restarted batch by batch: the batches themselves hold one instance,
     * one half or all instances.
     */
    public static RestartStrategy getRestartStrategy(GracefulRestartForm form) {
        return BATCH;
    }
}
