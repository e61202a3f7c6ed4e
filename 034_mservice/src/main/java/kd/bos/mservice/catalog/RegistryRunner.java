/*
 * Builds the ZooKeeper nodes for one registration: the parent path, a persistent node holding
 * info, and an ephemeral child under it that lasts only as long as the client's session. Each step
 * checks for its node first, so a later run only recreates what is missing, such as the ephemeral
 * child after a session ends. Exceptions are logged rather than thrown.
 */
package kd.bos.mservice.catalog;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

/**
 * 维持中心节点注册示例
 */
public class RegistryRunner implements Runnable {

    private String parentPath;

    private String path;

    private String zookeeper;

    private String info;

    private String subPath;

    private static Log logger = LogFactory.getLog(RegistryRunner.class);

    /**
     * Encoding used for the info bytes stored on the persistent node.
     */
    private final Charset charset = Charset.forName("UTF-8");

    public RegistryRunner(String parentPath, String path, String zookeeper, String info, String subPath) {
        this.parentPath = parentPath;
        this.path = path;
        this.zookeeper = zookeeper;
        this.info = info;
        this.subPath = subPath;
    }

    /**
     * 维持中心节点注册
     */
    @Override
    public void run() {
        try {
            CuratorFramework client = ZKFactory.getZKClient(zookeeper);
            createPath(client, new File(parentPath));
            Stat exists = client.checkExists().forPath(path);
            if (exists == null) {
                try {
                    client.getZookeeperClient().getZooKeeper().create(path, info.getBytes(charset), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                            CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    // Created by another client meanwhile; its data is kept.
                }
            }
            exists = client.checkExists().forPath(path + "/" + subPath);
            if (exists == null) {
                // NodeExistsException is not handled here, so losing a race for the child ends in
                // the outer catch and is only logged.
                client.getZookeeperClient().getZooKeeper().create(path + "/" + subPath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                        CreateMode.EPHEMERAL);
            }

        } catch (Exception e) {
            logger.error("Error when register Node:" + info, e);
        }
    }

    /**
     * Walks up through File parents and creates nodes from the top down. For "/a/b" it checks
     * "/a/b", recurses to "/a" and then "/", which ZooKeeper always has, then creates "/a" before
     * "/a/b". Backslashes from a Windows path become slashes. Failures are only logged, so run()
     * continues.
     */
    private void createPath(CuratorFramework client, File file) {
        if (file == null) {
            return;
        }
        try {
            String path = file.getPath().replaceAll("\\\\", "/");
            Stat exists = client.checkExists().forPath(path);
            if (exists == null) {
                createPath(client, file.getParentFile());
                client.getZookeeperClient().getZooKeeper().create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }

        } catch (Exception e) {
            logger.error("create zookeeper path exception", e);
        }
    }
}
