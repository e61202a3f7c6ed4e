/*
 * Keeps partition queue state in ZooKeeper through one lazily created Curator client. It holds
 * ephemeral consumer nodes named ip#realQueueName under the cluster's consumers path and
 * persistent metadata nodes named region@#queueName@#appId under the queuemeta path, and it reads
 * monitor node descriptions as JSON. Each public ZooKeeper-facing method calls initZKClient first,
 * and all paths are built from the configUrl system property and the cluster name. Static sets
 * cache metadata already written or found, so repeated calls skip ZooKeeper, and saveMqQueueMeta
 * also persists each new entry through QueueMetaManager.
 */
package kd.bos.mq.support.partition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

/**
 * 分区队列在zk上的元数据及消费者节点管理
 */
public class ZKQueueManager {

    private static final Log log = LogFactory.getLog(ZKQueueManager.class);

    /**
     * Created on first use by initZKClient and shared by all methods.
     */
    private static CuratorFramework monitorZkClient;

    public static final String SPLIT_KEY = "@#";

    /**
     * Node names this process has already written in saveMqQueueMeta.
     */
    private static Set<String> metaCache = new HashSet<>();

    // 注册消费者节点失败的队列
    public static final  Set<String> registryConsumerFailCache = new HashSet<>();

    /**
     * Node names existQueueMeta has found in ZooKeeper. Once a name is found, later checks answer
     * true without reading ZooKeeper.
     */
    private static Set<String> savedQueueMetaCache = new HashSet<>();

    private ZKQueueManager() {
    }

    /**
     * Each child of the monitor root path holds a UTF-8 JSON description of one node, with fields
     * such as ip, monitorPort and appIds that BroadcastConsumerHttp reads. A failure on any single
     * child aborts the whole call with a KDException instead of skipping that child.
     */
    public static List<JSONObject> allNodes() {
        initZKClient();
        String zkAddress = System.getProperty("configUrl");
        String monitorRootPath = getMonitorRootPath();
        List<JSONObject> jsonObjectList = new ArrayList<>();
        try {
            List<String> children = monitorZkClient.getChildren().forPath(monitorRootPath);
            if (children == null) {
                return Collections.emptyList();
            }
            children.forEach(child -> {
                try {
                    String json = new String(monitorZkClient.getData().forPath(monitorRootPath + "/" + child), "utf-8");
                    JSONObject nodeInfo = JSON.parseObject(json);
                    jsonObjectList.add(nodeInfo);
                } catch (Exception ex) {
                    throw new KDException(BosErrorCode.mqException, "get Node data fail,child:" + monitorRootPath + "/" + child, ex);
                }
            });
            return jsonObjectList;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.mqException, "getAllNodeInfo fail, zk node" + monitorRootPath + " to zookeeper " + zkAddress + ", cause: " + e.getMessage(), e);
        }
    }


    public static boolean existMqConsumer(String ip, String realQueueName) {
        initZKClient();
        try {
            Stat exists = monitorZkClient.checkExists().forPath(getMqConsumerNodePath(ip, realQueueName));
            if (exists != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.zkMqMeta, "checkExists node fail:", e);
        }
    }


    /**
     * Matches by suffix over all consumer children, so a node on any ip counts. Errors, including
     * a missing root path, are logged and reported as false instead of thrown.
     */
    public static boolean existMqConsumer(String realQueueName) {
        initZKClient();
        try {
            List<String> consumers = monitorZkClient.getChildren().forPath(getMqConsumerRootPath());
            for (String consumer : consumers) {
                if (consumer.endsWith(realQueueName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.warn("existMqConsumer {} fail", realQueueName, e);
            return false;
        }
    }

    /**
     * With selfIp set, only this host's node ip#realQueueName is checked; otherwise a node on any
     * host counts.
     */
    public static boolean existMqConsumer(String realQueueName, boolean selfIp) {
        if (selfIp) {
            String ip = NetAddressUtils.getLocalIpAddress();
            return ZKQueueManager.existMqConsumer(ip, realQueueName);
        } else {
            return ZKQueueManager.existMqConsumer(realQueueName);
        }
    }

    /**
     * Non-partition queues are ignored. The node is ephemeral, so it disappears when this client's
     * ZooKeeper session ends, and its data is the instance id.
     */
    public static void registDynamicMqConsumer(boolean isPartition, String realQueueName) {
        // 分区消费者
        if (isPartition) {
            initZKClient();
            try {
                String ip = NetAddressUtils.getLocalIpAddress();
                String nodePath = getMqConsumerNodePath(ip, realQueueName);
                Stat stat = monitorZkClient.checkExists().forPath(nodePath);
                if (stat == null) {
                   monitorZkClient.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
                            .forPath(nodePath, Instance.getInstanceId().getBytes());
                }
            } catch (Exception e) {
                // 记录注册失败的队列
                registryConsumerFailCache.add(realQueueName);
                throw new KDException(BosErrorCode.zkMqMeta, "registDynamicMqConsumer create node fail:", e);
            }
            // A successful registration removes any earlier failure for the queue, so the set
            // holds only queues whose latest attempt failed.
            registryConsumerFailCache.remove(realQueueName);
        }
    }


    /**
     * 队列元数据持久化（zk）（+@#+appId）：
     *
     * @param region- 区域编码
     * @param queueName-业务队列值
     * @param appId-应用Id
     * @param queueRealNameNew-实际队列值
     */
    public static void saveMqQueueMeta(String region, String queueName, String appId, String queueRealNameNew) {
        initZKClient();
        try {
            String rootPath = getMqMetaRootPath();
            String node = region+SPLIT_KEY+queueName+SPLIT_KEY+appId;
            String child = rootPath + "/" + node;
            // A repeated call for the same node returns here, before touching ZooKeeper or the MC
            // service.
            if(metaCache.contains(node)) {
                return;
            }
            // The persistent node is created only when absent, so a node made by another instance
            // or an earlier run is reused.
            if (monitorZkClient.checkExists().forPath(child) == null) {
                monitorZkClient.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(child);
            }
            // 持久化元数据
            QueueMetaManager.persistenceQueueMeta(node);
            metaCache.add(node);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.zkMqMeta, "saveMqQueueMeta fail:", e);
        }
    }


    public static List<String> loadDynamicMqMeta() {
        initZKClient();
        List<String> childes = new ArrayList<>();
        try {
            String rootPath = getMqMetaRootPath();
            // Returns an empty list when the metadata root does not exist yet.
            if (monitorZkClient.checkExists().forPath(rootPath) != null) {
                childes = monitorZkClient.getChildren().forPath(rootPath);
            }
            return childes;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.zkMqMeta, "loadDynamicMqMeta fail:", e);
        }
    }


    public static boolean existQueueMeta(String region, String queueName, String appId) {
        String node = region+SPLIT_KEY+queueName+SPLIT_KEY+appId;
        return existQueueMeta(node);
    }

    public static boolean existQueueMeta(String node) {
        // On a cache miss, the full child list is loaded and compared for an exact name, such as
        // "r1@#orders@#app1".
        if (!savedQueueMetaCache.contains(node)) {
            List<String> childes = ZKQueueManager.loadDynamicMqMeta();
            for (String child : childes) {
                if (node.equals(child)) {
                    savedQueueMetaCache.add(node);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static String getMqMetaRootPath() {
        final String hosts = System.getProperty("configUrl");
        // The root path is joined directly to the cluster name, so any separator between them must
        // come from getZkRootPath.
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName()+"/runtime/mqtx/queuemeta";
    }


    private static String getMqConsumerNodePath(String ip, String readQueueName) {
        String mqConsumerRootPath = getMqConsumerRootPath();
        return mqConsumerRootPath + "/" + ip + "#" + readQueueName;
    }

    private static String getMqConsumerRootPath() {
        final String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/mqtx/consumers";
    }


    private static String getMonitorRootPath() {
        final String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }

    private static void initZKClient() {
        if (monitorZkClient == null) {
            String monitorZkAddress = System.getProperty("configUrl");
            monitorZkClient = ZKFactory.getZKClient(monitorZkAddress);
        }
    }
}
