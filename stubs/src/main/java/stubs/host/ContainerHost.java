/*
 * Stand-in for the container host (Docker, Kubernetes) that starts this JVM again once it has
 * stopped: no such host runs here. 052_web's ServerManager.GracefulStopServer hands the restart to
 * it after the graceful stop; it records the request (instance id and time) and logs it, and the
 * JVM goes on running.
 */
package stubs.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ContainerHost {

    private static final Log log = LogFactory.getLog(ContainerHost.class);

    private static final List<String> restarts = new ArrayList<>();

    private ContainerHost() {
    }

    public static synchronized void restart(String instanceId) {
        restarts.add(instanceId + "@" + System.currentTimeMillis());
        log.warn("container host: restart of instance " + instanceId + " requested");
    }

    /**
     * The restarts asked for so far, as instanceId@time.
     */
    public static synchronized List<String> getRestarts() {
        return new ArrayList<>(restarts);
    }
}
