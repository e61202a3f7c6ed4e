/*
 * Returns the cluster name that Instance reports, unchanged, for use in paths.
 */
package kd.bos.dlock;

import kd.bos.instance.Instance;

/**
 * The cluster segment of lock and id paths in ZooKeeper and Redis.
 */
public class CrossCluster {

	public static String getClusterNameForPath() {
		return Instance.getClusterName();
	}
}
