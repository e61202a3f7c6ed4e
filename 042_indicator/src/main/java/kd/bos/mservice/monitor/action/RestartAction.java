/*
 * Schedules a process exit on a daemon thread after the wait given in param. A static flag,
 * checked and set under the class lock, lets only the first execute in the JVM do this.
 */
package kd.bos.mservice.monitor.action;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Restarts the node: after waitSeconds it ends the JVM with status 1 (the shutdown hooks stop the
 * services), so that the container or service manager starts it again. Only the first restart
 * asked for is scheduled.
 */
public class RestartAction extends Action {

    private static final Log log = LogFactory.getLog(RestartAction.class);

    /**
     * Never reset, so once a restart is scheduled, later calls only return, even with other
     * params.
     */
    private static volatile boolean scheduled;

    @Override
    public void execute() {
        synchronized (RestartAction.class) {
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        log.warn("restart in " + param.getWaitSeconds() + "s, " + param);
        Thread t = new Thread(() -> {
            try {
                TimeUnit.SECONDS.sleep(param.getWaitSeconds());
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up the exit; scheduled stays true, so no
                // later restart is scheduled either.
                Thread.currentThread().interrupt();
                return;
            }
            System.exit(1);
        }, "monitor-restart");
        // A daemon thread, so the pending exit does not keep the JVM alive if it is shutting down
        // anyway.
        t.setDaemon(true);
        t.start();
    }
}
