/*
 * Builds a RegistryConfig for ZooKeeper. The address comes from dubbo.registry.address or
 * configUrl, the root path depends on cluster splitting, and credentials are parsed from the
 * address authority. It also passes the root to DubboHealthManager and gives it a ZooKeeper client
 * the first time one is missing. createIdentifyPath separately writes a per-process marker node
 * through DubboBeanManager's Curator client.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy.zk;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperTransporter;

import java.util.UUID;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.mservice.rpc.dubbo.DubboHealthManager;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.strategy.AbstractRegistryStrategy;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class ZookeeperRegistryStrategy implements AbstractRegistryStrategy {
    private static final Log logger = LogFactory.getLog(ZookeeperRegistryStrategy.class);

    private static final String DUBBO_REGISTRY_ADDRESS = "dubbo.registry.address";
    private static final String PROTOCOL_ZOOKEEPER = "zookeeper";

    private static String dubboIdentifyPath;
    /**
     * The random UUID suffix makes the node name differ for each JVM, even when two JVMs share the
     * same appName.
     */
    private static String identifyPath = "/" + System.getProperty("appName") + "_" + UUID.randomUUID().toString();

    @Override
    public RegistryConfig createRegistryConfig(URL url) {
        KDRegistryConfig registry = new KDRegistryConfig();
        String protocol = System.getProperty("dubbo.registry.protocol", PROTOCOL_ZOOKEEPER);
        // getZkUrl throws an Error when no address is configured, so startup stops here.
        String address = getZkUrl();
        registry.setAddress(ZKFactory.getZkAddress(address));
        registry.setProtocol(protocol);
        if("false".equals(System.getProperty("dubbo.registry.register"))) {
            registry.setRegister(false);
        }
        String dubboRPath = ZKFactory.getZkRootPath(address);
        String split = System.getProperty("dubbo.registry.clusterSplit");
        // Any clusterSplit value other than "true", or a missing cluster name, selects the shared
        // dubbo root. Otherwise each cluster gets its own subtree: a root prefix R and cluster c1
        // give R + "kdubbo/c1". An unset property with a known cluster takes this per-cluster
        // branch.
        if((split != null && !"true".equals(split)) || Instance.getClusterName() == null) {
            registry.setRoot(dubboRPath+"dubbo");
        } else {
            registry.setRoot(dubboRPath+"kdubbo/" +Instance.getClusterName());
        }

        initZookeeperAccount(registry);
        // the health manager's monitor reads the providers under this root
        DubboHealthManager.registRootPath(registry.getRoot());
        // The client is created once, from the address already resolved above, and later calls
        // reuse it.
        if (DubboHealthManager.getZkClient() == null) {
            DubboHealthManager.setZkClient(ExtensionLoader.getExtensionLoader(ZookeeperTransporter.class)
                    .getAdaptiveExtension().connect(URL.valueOf("zookeeper://" + registry.getAddress())));
        }

        return registry;
    }

    /**
     * Takes credentials from the authority of the backup address when ha.component.enable is true,
     * and from dubbo.registry.address otherwise.
     */
    public void initZookeeperAccount(KDRegistryConfig registry) {
        String sysaddress = null;
        if (Boolean.getBoolean("ha.component.enable")) {
            sysaddress = System.getProperty("ha.zookeeper.backup");
        } else {
            sysaddress = System.getProperty("dubbo.registry.address");
        }
        if (sysaddress != null && sysaddress.length() > 0) {
            String atthority = ZKFactory.getAuthority(sysaddress);
            // indexOf > 0 requires a non-empty name before the colon. A value that splits into
            // more than two parts, such as "u:p:x", sets nothing.
            if (atthority != null && atthority.indexOf(":") > 0) {
                String[] authorities = atthority.split(":");
                if (authorities.length == 2) {
                    registry.setUsername(authorities[0]);
                    registry.setPassword(authorities[1]);
                }
            }
        }
    }

    private static String getZkUrl() {
        String protocol = System.getProperty("dubbo.registry.protocol", PROTOCOL_ZOOKEEPER);
        String address = System.getProperty(DUBBO_REGISTRY_ADDRESS);
        // A non-zookeeper protocol ignores dubbo.registry.address entirely and reads configUrl
        // instead.
        if (!PROTOCOL_ZOOKEEPER.equals(protocol) || address == null){
            address = System.getProperty("configUrl");
        }

        if (address == null || address.trim().length() == 0) {
            throw new Error(String.format("Dubbo starting failed, %s is not configured.",
                    DUBBO_REGISTRY_ADDRESS));
        }
        return address;
    }

    /**
     * The persistent parent is created if missing, then an ephemeral child that vanishes with the
     * session (DubboBeanManager's re-export check watches it). Failures are only logged.
     */
    public static void createIdentifyPath(String dubboIdentifyPath, String identifyPath) {
        try {
            CuratorFramework client = DubboBeanManager.getDubboClient();
            // The existence check and the create are separate calls. The final ephemeral create
            // fails if that node already exists, and that failure lands in the catch.
            Stat exists = client.checkExists().forPath(dubboIdentifyPath);
            if (exists == null) {
                client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(dubboIdentifyPath);
            }
            client.create().withMode(CreateMode.EPHEMERAL).forPath(dubboIdentifyPath + identifyPath);
        } catch (Exception e) {
            logger.error("DubboBeanManager createIdentifyPath error:", e);
        }
    }
}
