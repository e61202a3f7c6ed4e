package kd.bos.kdtx.common.idemponent.concurrent;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.idemponent.exception.RetryIdempotentException;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.zookeeper.CreateMode;

/**
 * 并发处理器
 *
 */
public class ConcurrentCoordinator {

    private static Log logger = LogFactory.getLog(ConcurrentCoordinator.class);

    /**
     * The client is built once, when the class loads, and is shared by all keys.
     */
    private static final CuratorFramework client = getZkClient();

    public static CuratorFramework getZkClient() {
        String hosts = System.getProperty("standAlongUrl");
        // configUrl is used when standAlongUrl is unset or empty.
        if (StringUtils.isEmpty(hosts)) {
            hosts = System.getProperty("configUrl");
        }
        return ZKFactory.getZKClient(hosts);
    }

    /**
     * 节点不存在时创建节点，已存在时监听该节点
     *
     * @param idempotentProperties
     */
    public static void concurrentCoordinate(IdempotentProperties idempotentProperties) {
        // Every key gets its own node, e.g. key "abc" gives "/abc/key". createNode and
        // removeConcurrent build the same path, so all three formats must stay equal.
        String nodePath = String.format("/%s/key", idempotentProperties.getIdempotentKey());
        try {
            // Checking and creating are two separate steps. A request that loses the race fails in
            // createNode and reruns the whole check.
            if (client.checkExists().forPath(nodePath) == null) {
                createNode(idempotentProperties);
            } else {
                // 监听已存在的节点
                listenerNodeCache(nodePath,idempotentProperties);
            }
        } catch (Exception e) {
            logger.error("create node fail error :", e);
            // Any failure is wrapped, including a RetryIdempotentException from a retry.
            throw new RuntimeException(e);
        }
    }

    /**
     * 监听节点的删除动作，节点删除后重试幂等校验
     * @param path  需要监听的节点
     */
    private static void listenerNodeCache(String path, IdempotentProperties idemProp) throws RetryIdempotentException {
        try {
            TreeCache nodeCache = new TreeCache(client, path);
            // Only a removal of the node reruns the idempotent check; other events are ignored.
            TreeCacheListener treeCacheListener = (curatorFramework, treeCacheEvent) -> {
                TreeCacheEvent.Type type = treeCacheEvent.getType();
                if (type.equals(TreeCacheEvent.Type.NODE_REMOVED)) {
                    nodeCache.close();
                    IdempotentServiceHelper.retryIdempotent(idemProp);
                }
            };
            nodeCache.getListenable().addListener(treeCacheListener);
            // The cache is started before the existence check below, so a removal that happens
            // between the first check and listener registration is still seen.
            nodeCache.start();
            if (client.checkExists().forPath(path) == null) {
                // 节点在监听注册前已被删除，直接重试
                nodeCache.close();
                IdempotentServiceHelper.retryIdempotent(idemProp);
            }
        }catch (RetryIdempotentException e){
            logger.error(e);
            throw e;
        } catch (Exception e) {
            logger.error(e);
            IdempotentServiceHelper.retryIdempotent(idemProp);
        }
    }

    /**
     * 创建子节点
     * @param idempotentProperties
     */
    private static void createNode(IdempotentProperties idempotentProperties) throws RetryIdempotentException {
        String idempotentKey = idempotentProperties.getIdempotentKey();
        String childNodePath = String.format("/%s/key", idempotentKey);
        try {
            // The node is ephemeral, so it goes away when the client's session ends. Waiters are
            // then released even if removeConcurrent never runs. Parent containers are created because
            // "/<key>" may not exist yet.
            client.create()
                    .creatingParentContainersIfNeeded()
                    .withMode(CreateMode.EPHEMERAL)
                    .forPath(childNodePath, "init".getBytes());
        } catch (Exception e) {
            logger.error("create node field ", e);
            // A failed create, e.g. the node was already made by a concurrent request, leads to a
            // full recheck instead of an error.
            IdempotentServiceHelper.retryIdempotent(idempotentProperties);
        }
    }

    /**
     * 删除zk上的节点
     *
     * @param idempotentKey
     */
    public static void removeConcurrent(String idempotentKey) {
        String childNodePath = String.format("/%s/key", idempotentKey);
        try {
            // Deleting the node fires NODE_REMOVED in the waiting listeners, which then rerun
            // their check.
            client.delete().forPath(childNodePath);
        } catch (Exception e) {
            // Failures are only logged; the ephemeral node still goes away when the session ends.
            logger.error("node delete filed:", e);
        }
    }
}
