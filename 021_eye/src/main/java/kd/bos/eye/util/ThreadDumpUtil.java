/*
 * Lists the monitor nodes registered in ZooKeeper under the cluster's runtime/monitor/nodes path,
 * oldest start first. Each child's data is read as UTF-8 JSON into a NodeInfo. Any ZooKeeper or
 * parse failure aborts the whole listing as one RuntimeException.
 */
package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ThreadDumpUtil {

    public static ArrayList<NodeInfo> getSortedNodeInfos(){
        ArrayList<NodeInfo> list = new ArrayList<>();
        try {
            String hosts = System.getProperty("configUrl");
            CuratorFramework client = ZKFactory.getZKClient(hosts);
            String path = getRootPath();
            List<String> child = client.getChildren().forPath(path);
            for (String hk : child) {
                String json = new String(client.getData().forPath(path + "/" + hk), StandardCharsets.UTF_8);
                NodeInfo nodeInfo = (NodeInfo) JSONUtils.cast(json, NodeInfo.class, true);
                list.add(nodeInfo);
            }
            // ZooKeeper returns children in no guaranteed order, so sorting by start timestamp
            // gives callers the same order on every call.
            list.sort(Comparator.comparingLong(NodeInfo::getStartTimestamp));

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(),e);
        }
        return list;
    }

    private static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }

}
