package kd.bos.kdtx.common.idemponent.concurrent;

import java.util.concurrent.CountDownLatch;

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
     * @return 是否幂等: false when this request holds the node and executes, otherwise the result of
     * the check rerun after waiting
     */
    public static boolean concurrentCoordinate(IdempotentProperties idempotentProperties) {
        // Every key gets its own node, e.g. key "abc" gives "/abc/key". createNode, awaitConcurrent
        // and removeConcurrent build the same path, so all four formats must stay equal.
        String nodePath = String.format("/%s/key", idempotentProperties.getIdempotentKey());
        try {
            // Checking and creating are two separate steps. A request that loses the race fails in
            // createNode and reruns the whole check.
            if (client.checkExists().forPath(nodePath) == null) {
                return createNode(idempotentProperties);
            } else {
                // 监听已存在的节点
                return listenerNodeCache(nodePath,idempotentProperties);
            }
        } catch (Exception e) {
            logger.error("create node fail error :", e);
            // Any failure is wrapped, including a RetryIdempotentException from a retry.
            throw new RuntimeException(e);
        }
    }

    /**
     * 监听节点的删除动作，节点删除后重试幂等校验
     * The calling thread waits for the removal, so the caller gets the rerun check's result.
     * @param path  需要监听的节点
     */
    private static boolean listenerNodeCache(String path, IdempotentProperties idemProp) throws RetryIdempotentException {
        try {
            TreeCache nodeCache = new TreeCache(client, path);
            CountDownLatch removed = new CountDownLatch(1);
            // Only a removal of the node ends the wait; other events are ignored.
            TreeCacheListener treeCacheListener = (curatorFramework, treeCacheEvent) -> {
                TreeCacheEvent.Type type = treeCacheEvent.getType();
                if (type.equals(TreeCacheEvent.Type.NODE_REMOVED)) {
                    removed.countDown();
                }
            };
            nodeCache.getListenable().addListener(treeCacheListener);
            // The cache is started before the existence check below, so a removal that happens
            // between the first check and listener registration is still seen.
            nodeCache.start();
            if (client.checkExists().forPath(path) != null) {
                // 等待首次请求删除节点；节点在监听注册前已被删除时直接重试
                removed.await();
            }
            nodeCache.close();
            return IdempotentServiceHelper.retryIdempotent(idemProp);
        }catch (RetryIdempotentException e){
            logger.error(e);
            throw e;
        } catch (Exception e) {
            logger.error(e);
            return IdempotentServiceHelper.retryIdempotent(idemProp);
        }
    }

    /**
     * 首次请求执行中时等待其完成: while the node exists the caller waits for its removal and gets
     * the rerun check's result; without a node there is nothing to wait for and true is returned.
     *
     * @param idempotentProperties
     */
    public static boolean awaitConcurrent(IdempotentProperties idempotentProperties) {
        String nodePath = String.format("/%s/key", idempotentProperties.getIdempotentKey());
        try {
            if (client.checkExists().forPath(nodePath) == null) {
                return true;
            }
            return listenerNodeCache(nodePath, idempotentProperties);
        } catch (Exception e) {
            logger.error("listen node fail error :", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 创建子节点
     * @param idempotentProperties
     * @return false once the node is created, otherwise the result of the rerun check
     */
    private static boolean createNode(IdempotentProperties idempotentProperties) throws RetryIdempotentException {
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
            return false;
        } catch (Exception e) {
            logger.error("create node field ", e);
            // A failed create, e.g. the node was already made by a concurrent request, leads to a
            // full recheck instead of an error.
            return IdempotentServiceHelper.retryIdempotent(idempotentProperties);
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
            // their check. A missing node, as under the other policies, is no error.
            client.delete().quietly().forPath(childNodePath);
        } catch (Exception e) {
            // Failures are only logged; the ephemeral node still goes away when the session ends.
            logger.error("node delete filed:", e);
        }
    }
}
