/*
 * Reads the service view catalog that ZookeeperServiceCatalog publishes under the cluster's
 * /runtime/serviceviewcatalog node, whose children are named serviceName@@pkg. getAllCatalog
 * builds a package tree from those child names, and getLocalAllCatalog builds the same tree from
 * the in-process catalog. getServiceByPackage reads the JSON of the matching children and restores
 * each one as the right view subtype. Each call resolves the address again through the catalog
 * center.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * zk服务目录管理类
 */
public class SeviceCatalogManager {
    
    private static final Log LOG = LogFactory.getLog(SeviceCatalogManager.class);
    
    /**
     * The package is the text after the last "@@". A child name with no "@@" contributes its whole
     * name.
     */
    public static CatalogNode getAllCatalog() {
        CatalogNode root = new CatalogNode("root");
        //从serviceviewcatalog,取出pkg
        List<String> viewCatalogList = getViewCatalogChildren();
        for (String tempPath : viewCatalogList) {
            String[] pathArray = tempPath.split("@@");
            root.addPackage(pathArray[pathArray.length -1]);
        }
        return root;
    }
    
    /**
     * Reads only the in-process catalog, so it lists what this instance registered and needs no
     * ZooKeeper access.
     */
    public static CatalogNode getLocalAllCatalog() {
        CatalogNode root = new CatalogNode("root");
        Map<String, MServiceInfo> serviceInfoMap = ServiceCatalogFactory.getCatalog().getAllServiceInfo();
        for (Map.Entry<String, MServiceInfo> tempEntry : serviceInfoMap.entrySet()) {
            MServiceInfo tempMServiceInfo = tempEntry.getValue();
            root.addPackage(tempMServiceInfo.getPkg());
        }
        return root;
    }
    
    public static List<MServiceInfo> getServiceByPackage(String pkg) {
        List<MServiceInfo> serviceInfoList = new ArrayList<MServiceInfo>(10);
        // The path built here must match the one getViewCatalogChildren lists, so that joining a
        // child name onto it gives that node's full path.
        String serviceCatalogAddr = ServiceCatalogFactory.getCatalogCenter().getServiceCatalogAddr();
        CuratorFramework zkClient = ZKFactory.getZKClient(serviceCatalogAddr);
        String serviceViewCatalogPath = ZKFactory.getZkRootPath(serviceCatalogAddr) + Instance.getClusterName() + "/runtime/serviceviewcatalog";
        //从serviceviewcatalog,获取pkg
        List<String> viewCatalogList = getViewCatalogChildren();
        for (String tempPath : viewCatalogList) {
            // Every child whose package part (text after the last "@@") equals pkg is read.
            String[] pathArray = tempPath.split("@@");
            if (pathArray[pathArray.length - 1].equals(pkg)) {
                //说明是pkg下的node
                String nodePath = serviceViewCatalogPath + "/" + tempPath;
                try {
                    byte[] bytes = zkClient.getData().forPath(nodePath);
                    // new String(bytes) decodes with the platform default charset.
                    String jsonValue = new String(bytes);
                    
                    // The fromServiceFactory flag picks the concrete class. If the flag is
                    // missing, toString throws, the catch below logs it, and the node is skipped.
                    boolean isFromServiceFactory = Boolean.parseBoolean(((Map) JSONUtils.cast(jsonValue, Map.class)).get("fromServiceFactory").toString());
                    MServiceInfo mServiceInfo = null;
                    if (isFromServiceFactory) {
                        mServiceInfo = (MServiceInfo)JSONUtils.cast(jsonValue, ServiceFactoryMServiceInfo.class);
                    } else {
                        mServiceInfo = (MServiceInfo)JSONUtils.cast(jsonValue, DefinedMServiceInfo.class);
                    }
                    serviceInfoList.add(mServiceInfo);
                }catch (Exception e) {
                    LOG.error("SeviceCatalogManager getServiceByPackage error,package=" + pkg, e);
                }
            }
        }
        return serviceInfoList;
    }
    
    
    
    /**
     * Lists the child names under the cluster's view catalog path. A ZooKeeper error is logged and
     * an empty list is returned, so both callers return empty results instead of throwing.
     */
    private static List<String> getViewCatalogChildren(){
        String serviceCatalogAddr = ServiceCatalogFactory.getCatalogCenter().getServiceCatalogAddr();
        CuratorFramework zkClient = ZKFactory.getZKClient(serviceCatalogAddr);
        String serviceViewCatalogPath = ZKFactory.getZkRootPath(serviceCatalogAddr) + Instance.getClusterName() + "/runtime/serviceviewcatalog";
        try {
            return zkClient.getChildren().forPath(serviceViewCatalogPath);
        }catch (Exception e) {
            LOG.error("SeviceCatalogManager getAllCatalog error", e);
            return new ArrayList<String>();
        }
    }

}
