/*
 * Tracks the health of one ZooKeeper url and switches the client registered for it in ZKFactory.
 * isAvailable reports whether this client's ZooKeeper session is connected. notifyOffline maps the
 * origin url to a client for the backup url, and notifyOnline probes the origin client with a
 * create/delete round trip before mapping the url back to it. The url and client are fixed at
 * construction, and the ZKFactory pool is the shared state these methods change.
 */
package kd.bos.zk;

import java.util.Map;

import kd.bos.ha.component.KeepAliveListener;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

class ZkKeepAliveListener implements KeepAliveListener {

    private static Logger logger = Logger.getLogger(ZkKeepAliveListener.class);

    private String originUrl;

    private CuratorFramework client;

    public ZkKeepAliveListener(String url, CuratorFramework frameWork){
        this.client = frameWork;
        this.originUrl = url;
    }

    @Override
    public boolean isAvailable() {
        try{
            // Any failure while reading the session state, including a thrown getZooKeeper, is
            // logged with the url and reported as unavailable.
            ZooKeeper.States state = client.getZookeeperClient().getZooKeeper().getState();
            boolean isOnline = state.isConnected();
            return isOnline;
        }catch (Exception e){
            logger.error("zookeeper keepAlive error, url: " + this.originUrl, e);
        }
        return false;
    }
    @Override
    public void notifyOffline() {
        // When this system property is true, failover is skipped and the origin mapping stays as
        // it is.
        if(Boolean.getBoolean("ha.component.redis.debug.enable")){
            return;
        }
        String zkUrl = SystemProperties.getWithEnv("ha.zookeeper.backup");
        // Stops the url from being mapped onto itself; a backup equal to the origin only logs an
        // error.
        if( !zkUrl.equalsIgnoreCase( this.originUrl)){
            Map<String,CuratorFramework> poolMap = ZKFactory.getPool();
            if(poolMap.containsKey(zkUrl)){
                CuratorFramework curatorFramework = poolMap.get(zkUrl);
                boolean isOnline = curatorFramework.getZookeeperClient().isConnected();
                // A pooled backup client is reused only while connected; otherwise the origin
                // mapping is left unchanged.
                if(isOnline){
                    ZKFactory.put(this.originUrl, curatorFramework);
                }else{
                    logger.error("no zookeeper connection is available");
                }
            }else{
                // With no pooled client, the origin url is mapped to whatever
                // ZKFactory.getZKClient returns for the backup url.
                ZKFactory.put(this.originUrl, ZKFactory.getZKClient(zkUrl));
            }
            logger.warn("zookeeper remote to backup url, origin url: " + this.originUrl);
        }else{
            logger.error("backup zookeeper equals master, url: " + zkUrl);
        }

    }
    @Override
    public void notifyOnline() {
        try {
            // probe the master with a create/delete round trip before switching back to it
            String rootPath = ZKFactory.getZkRootPath(this.originUrl);
            // Plain concatenation with no separator: rootPath "/r/" and instance id "i1" give
            // "/r/i1-zkspeedtest".
            String path = rootPath + Instance.getInstanceId() + "-zkspeedtest";
            Stat exists = client.checkExists().forPath(path);
            // Creating only when the node is absent means a node left by an earlier probe does not
            // make create fail, and the delete below removes it either way.
            if (exists == null) {
                client.create().withMode(CreateMode.PERSISTENT).forPath(path);
            }
            client.delete().forPath(path);
            // Reached only if the check, create and delete all succeeded. Any failure skips this
            // line, leaves the current mapping in place, and is rethrown wrapped in a
            // RuntimeException.
            ZKFactory.put(this.originUrl, client);
        }catch (Exception e){
            throw new RuntimeException("zookeeper master online error", e);
        }

    }

    @Override
    public String getUrl() {
        return this.originUrl;
    }
}
