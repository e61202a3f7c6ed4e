/*
 * Keeps an in-memory list of cluster node descriptions read from ZooKeeper and answers lookups by
 * ip or app name against it. At class load it registers a listener that reloads the list on any
 * change to the monitor configuration, then loads the list once. Each load reads every child under
 * <root><cluster>/runtime/monitor/nodes and parses its UTF-8 JSON into a ServiceInfo. It then
 * swaps in the complete new list, so readers see either the old or the new snapshot.
 */
package kd.bos.mservice.monitor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.MserviceInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ServiceInfoManger implements MserviceInfo {

    private static final Charset charset = StandardCharsets.UTF_8;

    private static final Log log = LogFactory.getLog(ServiceInfoManger.class);

    /**
     * Must stay declared before the static block: static initializers run in text order, and
     * initServiceInfos assigns this field during that block.
     */
    private static CopyOnWriteArrayList<ServiceInfo> serviceList = new CopyOnWriteArrayList<>();

    private static MserviceInfo instance = new ServiceInfoManger();

    static {
        String configUrl = SystemProperties.getWithEnv("configUrl");
        ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(configUrl, getRootPath());
        zkconfig.addConfigurationChangeListener((k, v) -> initServiceInfos());
        initServiceInfos();
    }

    public static MserviceInfo getInstance() {
        return instance;
    }

    public static void initServiceInfos() {
        String hosts = System.getProperty("configUrl");
        CuratorFramework client = ZKFactory.getZKClient(hosts);
        String path = getRootPath();
        List<String> child = null;

        CopyOnWriteArrayList<ServiceInfo> tempServiceList = new CopyOnWriteArrayList<>();
        try {
            // A failure here or while reading any child's data jumps to the outer catch, leaving
            // the previous list in place.
            child = client.getChildren().forPath(path);
            for (String hk : child) {
                String json = new String(client.getData().forPath(path + "/" + hk), charset);
                try {
                    ServiceInfo serviceInfo = JSONUtils.cast(json, ServiceInfo.class, true);
                    tempServiceList.add(serviceInfo);
                } catch (Exception e) {
                    log.warn("ServiceInfoManger.initServiceInfos JSONUtils.cast error,path: {}", path, e);
                }
            }
            serviceList = tempServiceList;
        } catch (Exception e) {
            log.warn("ServiceInfoManger.initServiceInfos connect zk error,path: {}", path, e);
        }
    }

    private static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }

    @Override
    public String getInstanceIdByIp(String ip) {
        if (null == ip) return null;
        String instanceId = null;
        // Strips a port suffix, so "host:8080" is matched as "host"; the first node with that ip
        // wins, and no match gives null.
        String[] ips = ip.split(":");
        if (ips.length > 1) {
            ip = ips[0];
        }
        for (ServiceInfo serviceInfo : serviceList) {
            if (ip.equals(serviceInfo.getIp())) {
                instanceId = serviceInfo.getInstanceId();
                break;
            }
        }
        return instanceId;
    }

    @Override
    public String getAppNameByIp(String ip) {
        if (null == ip) return null;
        String appName = null;
        String[] ips = ip.split(":");
        if (ips.length > 1) {
            ip = ips[0];
        }
        for (ServiceInfo serviceInfo : serviceList) {
            if (ip.equals(serviceInfo.getIp())) {
                appName = serviceInfo.getAppName();
                break;
            }
        }
        return appName;
    }

    @Override
    public ServiceInfo getServiceInfoByAppName(String appName) {
        if (null == appName) return null;
        ServiceInfo service = null;
        for (ServiceInfo serviceInfo : serviceList) {
            // Returns the first node whose app name matches, so other instances of the same app
            // are not returned here.
            if (serviceInfo.getAppName().equals(appName)) {
                service = serviceInfo;
                break;
            }
        }
        return service;
    }

    @Override
    public List<ServiceInfo> getServiceList() {
        // Returns the current list itself; after a reload the field points to a new list while
        // earlier callers keep the old one.
        return serviceList;
    }
}
