/*
 * Lists the monitor nodes registered in ZooKeeper for the current cluster. The ZooKeeper client
 * and root path both come from the configUrl system property. Each child node under the cluster's
 * runtime/monitor/nodes path holds one UTF-8 JSON document, which is turned into an EyeNodeInfo.
 * The results are returned sorted.
 */
package kd.bos.eye.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ClusterServiceImpl implements ClusterService {

    @Override
    public ArrayList<EyeNodeInfo> getSortedNodeInfo() {
        try {
            return getSortedNodeInfo0();
        } catch (Exception ex) {
            // Any failure, whether ZooKeeper access, JSON parsing or sorting, is rethrown as a
            // KDException with code eye/GetClusterSortedNodeFail.
            throw new KDException(new ErrorCode("eye", "GetClusterSortedNodeFail"), ex);
        }
    }

    private ArrayList<EyeNodeInfo> getSortedNodeInfo0() throws Exception{
        String hosts = System.getProperty("configUrl");
        CuratorFramework client = ZKFactory.getZKClient(hosts);
        String path = null;
        path = getRootPath();
        List<String> child = client.getChildren().forPath(path);
        ArrayList<EyeNodeInfo> list = new ArrayList<>();
        for (String hk : child) {
            String json = new String(client.getData().forPath(path + "/" + hk), StandardCharsets.UTF_8);
            EyeNodeInfo nodeInfo = (EyeNodeInfo) JSONUtils.cast(json, EyeNodeInfo.class, true);
            list.add(nodeInfo);
        }
        Comparator<EyeNodeInfo> byAppName = Comparator.comparing(EyeNodeInfo::getAppName);
        Comparator<EyeNodeInfo> byStartTime = Comparator.comparing(EyeNodeInfo::getStartTimestamp);
        // Sorts by app name, with ties ordered by start timestamp; a null in either key makes the
        // comparator throw, and that surfaces as the KDException above.
        list.sort(byAppName.thenComparing(byStartTime));
        return list;
    }

    private String getRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }
}
