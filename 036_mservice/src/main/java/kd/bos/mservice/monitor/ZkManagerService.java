/*
 * Removes this node's registrations from ZooKeeper: its RPC provider entries for the dispatch
 * service and, on request, the monitor entries for a given ip. Two Curator clients are built and
 * started at class load. One uses the RPC registry address from getZkUrl and the other uses
 * configUrl. Each retries three times one second apart, with 5 s connection and 60 s session
 * timeouts. Both removal methods list the children of a fixed path and delete those that match.
 * They wrap any failure in a RuntimeException that stops the scan.
 */
package kd.bos.mservice.monitor;

import com.alibaba.dubbo.common.URL;

import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;

public class ZkManagerService {

    private static CuratorFramework dubboZkClient;
    private static CuratorFramework monitorZkClient;


    static {
        // 初始化 dubbo zk 客户端
        String dubboZkAddress = getZkUrl();
        // getZkUrl throws an Error when neither registry property is set, so class loading fails
        // before either client exists.
        dubboZkClient = CuratorFrameworkFactory.builder()
                .connectString(ZKFactory.getZkAddress(dubboZkAddress))
                .retryPolicy(new RetryNTimes(3, 1000))
                .connectionTimeoutMs(5000)
                .sessionTimeoutMs(60000)
                .build();
        dubboZkClient.start();

        // 初始化 monitor zk 客户端
        String monitorZkAddress = System.getProperty("configUrl");
        monitorZkClient = CuratorFrameworkFactory.builder()
                .connectString(ZKFactory.getZkAddress(monitorZkAddress))
                .retryPolicy(new RetryNTimes(3, 1000))
                .connectionTimeoutMs(5000)
                .sessionTimeoutMs(60000)
                .build();
        monitorZkClient.start();
    }

    public static void doUnRegisterRpc() {
        String zkRootPath = "";
        String address = getZkUrl();
        String dubboRPath = ZKFactory.getZkRootPath(address);
        String split = System.getProperty("dubbo.registry.clusterSplit");
        // An unset clusterSplit counts as true: with a cluster name the root becomes
        // <root>kdubbo/<cluster>, otherwise <root>dubbo.
        if ((split == null || "true".equals(split)) && Instance.getClusterName() != null) {
            zkRootPath = dubboRPath + "kdubbo/" + Instance.getClusterName();
        } else {
            zkRootPath = dubboRPath + "dubbo";
        }

        String providersPath = zkRootPath + "/kd.bos.service.DispatchService/providers";

        String localHost = NetAddressUtils.getLocalIpAddress();

        if (dubboZkClient != null) {
            try {
                List<String> children = dubboZkClient.getChildren().forPath(providersPath);
                if (children != null) {
                    // Entries are scanned only when the registry address contains a colon;
                    // otherwise the method returns without deleting anything.
                    if (address != null && address.indexOf(':') >= 0) {
                        children.forEach(child -> {
                            try {
                                // Provider child names are URL-encoded URLs; decoded names without
                                // "://" are ignored, and only those whose host equals the local ip
                                // are deleted.
                                String c = URL.decode(child);
                                if (c.contains("://")) {
                                    URL childUrl = URL.valueOf(c);
                                    //主机地址匹配
                                    if (localHost.equals(childUrl.getHost())) {
                                        dubboZkClient.delete().forPath(providersPath + "/" + child);
                                    }
                                }
                            } catch (Exception e) {
                                // The first failed delete ends the forEach, and the outer catch
                                // wraps it again, so later children are left in place.
                                throw new RuntimeException("delete zk provider Node fail", e);
                            }
                        });
                    }
                }
            } catch (Throwable t) {
                throw new RuntimeException("Failed to unregister " + providersPath + " to zookeeper " + address + ", cause: " + t.getMessage(), t);
            }
        }
    }


    public static void doUnRegisterMonitor(String targetIp) {
        String zkAddress = System.getProperty("configUrl");
        String monitorRootPath = getMonitorRootPath();
        if (monitorZkClient != null) {
            try {
                List<String> children = monitorZkClient.getChildren().forPath(monitorRootPath);
                if (children != null) {
                    children.forEach(child -> {
                        try {
                            // Takes the text between the first "(" and the last ")", trimmed, so a
                            // child named "node( X )" yields "X"; a name without both parentheses
                            // throws and ends the scan.
                            String ip = child.substring(child.indexOf("(") + 1, child.lastIndexOf(")")).trim();
                            if (targetIp.equals(ip)) {
                                monitorZkClient.delete().forPath(monitorRootPath + "/" + child);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException("delete monitor zk  Node fail,child:" + child, e);
                        }
                    });
                }
            } catch (Throwable t) {
                throw new RuntimeException("Failed to unregister monitor zk node" + monitorRootPath + " to zookeeper " + zkAddress + ", cause: " + t.getMessage(), t);
            }
        }
    }

    /**
     * dubbo.registry.address takes precedence over configUrl; a missing or blank result throws an
     * Error rather than an exception.
     */
    public static String getZkUrl() {
        String address = System.getProperty("dubbo.registry.address");
        if (address == null) {
            address = System.getProperty("configUrl");
        }
        if (address == null || address.trim().length() == 0) {
            throw new Error(String.format("Dubbo starting failed, %s is not configured.", "dubbo.registry.address"));
        }
        return address;
    }


    /**
     * Same path layout that ServiceInfoManger reads node descriptions from.
     */
    public static String getMonitorRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }
}
