/*
 * Central list of configuration key names for cluster, client, master, worker, network and KRPC
 * settings, all under the algox. prefix. The nested Local class mirrors a subset under
 * algox.local. Only names live here, apart from DEFAULT_REGION and one mutable default flag, which
 * hold values; parsing and defaults are left to whatever reads these keys.
 */
package kd.bos.algox;

public class ConfigKeys {

    public static final String CLIENT_INVOKEMODE = "algox.client.invokemode"; //客户端模式

    public static final String CLIENT_JOB_PARALLELISM = "algox.client.job.parallelism";

    public static final String MASTER_ENABLE = "algox.master.enable";

    public static final String WORKER_ENABLE = "algox.worker.enable";

    /**
     * The constant is named CLUSTERID, but the key text is algox.cluster.name, so property files
     * must use the key text.
     */
    public static final String CLUSTERID = "algox.cluster.name";

    public static final String ZOOKEEPER = "algox.cluster.zookeeper";
    public static final String ZKROOTPATH = "algox.cluster.zkRootPath";
    public static final String STORAGEDIR = "algox.cluster.storageDir";
    public static final String IGNORELOSTJOBLEADER = "algox.cluster.ignoreLostJobLeader";

    public static final String AKKA_TYPE = "algox.akka.type";
    public static final String AKKA_FRAMESIZE = "algox.akka.framesize";
    public static final String AKKA_BUFFER_POOL_SIZE = "algox.akka.bufferPoolSize"; //buffer池大小


    //master结点选项
    public static final String MASTERPORT = "algox.master.port";
    public static final String MASTERWEBPORT = "algox.master.webport";
    public static final String MASTERMEMORY = "algox.master.memory";

    //worker结点选项
    public static final String WORKERMEMORY = "algox.worker.memory";
    /**
     * The constant is named WORKERSLOTS, but the key text is algox.worker.threads, so
     * configuration uses threads.
     */
    public static final String WORKERSLOTS = "algox.worker.threads";

    //-----------jobstore cache-----------------
    public static final String MASTERJOBSTORE_CACHECOUNT = "algox.master.jobstore.cacheCount";
    public static final String MASTERJOBSTORE_CACHESIZE = "algox.master.jobstore.cacheSize";
    public static final String MASTERJOBSTORE_EXPIRETIME = "algox.master.jobstore.expireTime";


    public static final String IO_TMP_DIRS = "algox.io.tmp.dirs";//缓存磁盘地址

    public static final String DISABLESYSTEMEXIT = "algox.disableSystemExit";

    public static final String WORKER_NETWORK_MEMORY_FRACTION = "algox.worker.network.memory.fraction"; //用于网络内存的堆内存比例
    public static final String WORKER_NETWORK_MEMORY_MIN = "algox.worker.network.memory.min"; //用于网络内存的最小值
    public static final String WORKER_NETWORK_MEMORY_MAX = "algox.worker.network.memory.max"; //用于网络内存的最大值
    public static final String NETWORK_HEARTBEAT_INTERVAL = "algox.network.heartbeat.interval"; //心跳间隔
    public static final String NETWORK_HEARTBEAT_TIMEOUT = "algox.network.heartbeat.timeout"; //心跳超时时间
    public static final String NETWORK_REQUEST_TIMEOUT = "algox.network.request.timeout"; //请求超时时间
    public static final String NETWORK_RPC_READ_TIMEOUT = "algox.network.rpc.read.timeout"; //krpc通信,读超时时间
    public static final String NETWORK_RPC_CONNECTION_TIMEOUT = "algox.network.rpc.connection.timeout"; //krpc通信,连接超时时间
    /**
     * Unlike its neighbours, this key sits under algox.worker.memory rather than
     * algox.worker.network.memory, and it uses a hyphenated segment-size suffix.
     */
    public static final String WORKER_NETWORK_MEMORY_SEGMENT_SIZE = "algox.worker.memory.segment-size"; //内存管理的分页大小
    public static final String WORKER_NETWORK_MEMORY_OFFHEAP = "algox.worker.network.memory.off-heap"; //是否使用堆外内存
    /**
     * Its text is a prefix of the fraction, min, max and off-heap key texts.
     */
    public static final String WORKER_NETWORK_MEMORY = "algox.worker.network.memory"; //内存占用量

    public static final String WEB_REFRESH_INTERVAL = "algox.web.refresh.interval";

    public static final String CONFIG = "algox.config"; //集群默认配置统一管理

    public static final String CLUSTER_REGION = "algox.cluster.region";

    /**
     * This holds the value default rather than a key name, unlike the constants around it.
     */
    public static final String DEFAULT_REGION = "default";

    public static final String JOB_MAPPING_CLUSTER_REGION = "algox.region.jobMappingClusterRegion"; //jobid与region的映射规则

    public static final String LOCAL_CONFIG = "algox.local.config";//单机模式配置

    /**
     * The semaphore count and enable flag are separate keys, sharing the algox.input. prefix with
     * the dataset input cache timeout.
     */
    public static final String KEY_SEMAPHORE_COUNT = "algox.input.semaphore.count";
    public static final String KEY_SEMAPHORE_ENABLE = "algox.input.semaphore.enable";
    public static final String DATASETINPUT_CACHE_TIMEOUT = "algox.input.dataSetInputCache.timeout";

    //记录过大时是否进行特殊处理
    public static final String KEY_ALGORITHM_LARGE_RECORD_HANDLER = "algox.algorithm.largeRecordHandler";
    /**
     * Not final: this is a mutable static initialised to true, so any code can change it at
     * runtime for every reader loaded by the same class loader.
     */
    public static boolean ALGORITHM_LARGE_RECORD_HANDLER_DEFAULT_VALUE = true;

    //KRPC相关配置项
    public static final String KRPC_DISPATCHER_SHARED_THREAD = "algox.krpc.dispatcher.isSharedThread";
    public static final String KRPC_DISPATCHER_THREAD_COUNT = "algox.krpc.dispatcher.threadCount";
    public static final String KRPC_TRANSPORT_SHARED_THREAD = "algox.krpc.transport.isSharedThread";
    public static final String KRPC_TRANSPORT_THREAD_COUNT = "algox.krpc.transport.threadCount";
    public static final String KRPC_TRANSPORT_CLIENT_THREAD_COUNT = "algox.krpc.transport.clientThreadCount";

    //单机模式配置项
    public static class Local {
        public static final String MASTERPORT = "algox.local.master.port";
        public static final String MASTERWEBPORT = "algox.local.master.webport";
        public static final String MASTERMEMORY = "algox.local.master.memory";
        public static final String WORKERMEMORY = "algox.local.worker.memory";
        public static final String WORKERSLOTS = "algox.local.worker.threads";
        public static final String MASTERJOBSTORE_CACHESIZE = "algox.local.master.jobstore.cacheSize";
        public static final String MASTERJOBSTORE_EXPIRETIME = "algox.local.master.jobstore.expireTime";
        public static final String AKKA_FRAMESIZE = "algox.local.akka.framesize";
    }

}
