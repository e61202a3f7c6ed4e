/*
 * Reads the monitor node registrations stored in ZooKeeper and returns them as NodeInfo objects.
 * Each child under the cluster's runtime/monitor/nodes path holds one node's JSON. The nodes are
 * returned ordered by start time, and a single node can be looked up by instance id.
 */
package kd.bos.monitor.service;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ClusterNodeUtils {

    private static final String UTF8 = "UTF-8";

    private static final Charset charset = Charset.forName(UTF8);
    private static final Log logger = LogFactory.getLog(ClusterNodeUtils.class);

    public static ArrayList<NodeInfo> getSortedNodeInfos(){
        ArrayList<NodeInfo> list = new ArrayList<>();
        try {
            String hosts = System.getProperty("configUrl");
            CuratorFramework client = ZKFactory.getZKClient(hosts);
            String path = getRootPath();
            // This is the same root path that MonitorServerService registers nodes under. Child
            // names are used only to build each data path.
            List<String> child = client.getChildren().forPath(path);
            for (String hk : child) {
                String json = new String(client.getData().forPath(path + "/" + hk), charset);
                NodeInfo nodeInfo = (NodeInfo) JSONUtils.cast(json, NodeInfo.class, true);
                list.add(nodeInfo);
            }
            // The sort is ascending, so the earliest-started node comes first.
            Collections.sort(list, (o1, o2) -> Long.compare(o1.getStartTimestamp(), o2.getStartTimestamp()));
        }catch (Exception e){
            logger.error("getSortedNodeInfos Exception",e);
        }
        return list;
    }
    private static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }
    /**
     * Each call rereads and re-sorts every node, then scans linearly. It returns null when no node
     * matches, and instanceid must not be null.
     */
    public static NodeInfo getNodeInfos(String instanceid){
        ArrayList<NodeInfo> al = getSortedNodeInfos();
        for(NodeInfo ni : al){
            if(instanceid.equals(ni.getInstanceId())){
                return ni;
            }
        }
        return null;
    }

}
