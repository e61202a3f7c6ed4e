/*
 * Sets a JVM-wide system property and logs. Nothing here clears the property, so the pause lasts
 * until it is reset elsewhere or the process ends.
 */
package kd.bos.mservice.monitor.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Pauses this node's services: sets pausedServiceByMonitor, which Instance.isPausedServiceByMonitor
 * reads.
 */
public class PauseAction extends Action {

    private static final Log log = LogFactory.getLog(PauseAction.class);

    @Override
    public void execute() {
        System.setProperty("pausedServiceByMonitor", "true");
        log.warn("service paused by monitor, " + param);
    }
}
