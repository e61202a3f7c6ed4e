/*
 * Keeps the cluster-wide set of apps under rolling restart as ephemeral ZooKeeper nodes, one per
 * app name, under a path built from the config URL's root and the cluster name. With mark set,
 * isRollingRestarting claims an app; finishRollingRestart releases it and
 * getScrollRestartingServers lists the claims. getServiceStatus adds this node's stop state for
 * the monitor. Every call looks up the client and root again from configUrl, and ZooKeeper errors
 * other than the expected ones go out as KDException.
 */
package kd.bos.ha.http.service.api;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.KDException;
import kd.bos.ha.manager.ServerManager;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * The cluster's rolling restarts: one ephemeral ZooKeeper node per app under
 * &lt;root&gt;&lt;cluster&gt;/runtime/monitor/rollingrestart, made by the node that runs the restart and
 * gone when it finishes (or when that node's session ends).
 */
public class ServiceStatusManage {

    private static CuratorFramework client() {
        // Looked up on every call from the configUrl setting rather than held in a field.
        return ZKFactory.getZKClient(SystemProperties.getWithEnv("configUrl"));
    }

    private static String getRootPath() {
        return ZKFactory.getZkRootPath(SystemProperties.getWithEnv("configUrl")) + Instance.getClusterName() + "/runtime/monitor/rollingrestart";
    }

    /**
     * Whether the app is being restarted. With mark, an app that is not yet is marked as being
     * restarted by this node in the same step, so two nodes never restart one app at once.
     */
    public static boolean isRollingRestarting(String appName, boolean mark) {
        String path = getRootPath() + "/" + appName;
        try {
            if (!mark) {
                // Read-only check: an existing node for the app means some node holds its restart.
                return client().checkExists().forPath(path) != null;
            }
            // Creating the node is the test-and-set: ZooKeeper lets only one creator succeed, and
            // the others get NodeExistsException and are told the app is already restarting.
            // EPHEMERAL ties the mark to this node's session, and the node's data is the marker's
            // instance id.
            client().create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
                    .forPath(path, Instance.getInstanceId().getBytes(StandardCharsets.UTF_8));
            // false here means the app was free and is now marked by this call.
            return false;
        } catch (KeeperException.NodeExistsException e) {
            return true;
        } catch (Exception e) {
            throw new KDException(e);
        }
    }

    /**
     * Ends the app's rolling restart.
     */
    public static void finishRollingRestart(String appName) {
        try {
            client().delete().forPath(getRootPath() + "/" + appName);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        } catch (Exception e) {
            throw new KDException(e);
        }
    }

    /**
     * The apps being restarted in the cluster.
     */
    public static List<String> getScrollRestartingServers() {
        try {
            // Each child name is an app name; a missing root answers as an empty list instead of
            // an error.
            return client().getChildren().forPath(getRootPath());
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw new KDException(e);
        }
    }

    /**
     * Whether this node is stopping on the monitor's request, and the apps being restarted.
     */
    public static Map<String, Object> getServiceStatus() {
        Map<String, Object> status = new HashMap<>(2);
        status.put("stopping", ServerManager.getManager().isStopByMonitor());
        status.put("rollingRestarting", getScrollRestartingServers());
        return status;
    }
}
