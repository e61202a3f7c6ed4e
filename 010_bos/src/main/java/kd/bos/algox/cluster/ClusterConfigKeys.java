/*
 * Holds the configuration key names for the cluster's master, workers and client; the class has
 * only constants and no logic.
 */
package kd.bos.algox.cluster;

/**
 *
 * 集群配置项的key
 *
 */
@Deprecated
public class ClusterConfigKeys {

    public static final String KEY_MASTER_ENABLE = "algox.master.enable";
    public static final String KEY_WORKER_ENABLE = "algox.worker.enable";

    public static final String KEY_CLUSTERID = "algox.cluster.name";
    public static final String KEY_ZOOKEEPER = "algox.cluster.zookeeper";
    public static final String KEY_STORAGEDIR = "algox.cluster.storageDir";

    public static final String KEY_MASTERWEBPORT = "algox.master.webport";
    public static final String KEY_MASTERMEMORY = "algox.master.memory";

    public static final String KEY_WORKERMEMORY = "algox.worker.memory";
    public static final String KEY_WORKERSLOTS = "algox.worker.threads";

    public static final String KEY_CLIENT_INVOKEMODE = "algox.client.invokemode";
    /**
     * JobContext reads this key for its default parallelism, falling back to 3 when the cluster
     * client is local and to 4 otherwise.
     */
    public static final String KEY_CLIENT_JOB_PARALLELISM = "algox.client.job.parallelism";
}
