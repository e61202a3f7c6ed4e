/*
 * On confirmed connection loss, removes a provider's ZooKeeper node, but only when the registry is
 * a ZookeeperRegistry, the node exists, and the provider's cluster health equals ERROR. For any
 * other registry it does nothing. Every exception is caught and logged as a warning, so the caller
 * never sees a failure.
 */
package com.alibaba.dubbo.remoting.transport;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.zookeeper.ZookeeperRegistry;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;

import org.apache.zookeeper.data.Stat;

public class ConnectSurelyLossCallBackImpl implements ConnectSurelyLossCallBack {

    private URL privoderUrl;
    private Registry registry;
    private static final Logger logger = LoggerFactory.getLogger(ConnectSurelyLossCallBackImpl.class);

    public ConnectSurelyLossCallBackImpl(URL url, Registry registry){
        this.privoderUrl=url;
        this.registry=registry;
    }

    @Override
    public void call(){
        try{
            if(registry instanceof ZookeeperRegistry){

                ZookeeperRegistry zkregistry = (ZookeeperRegistry) registry;

                // Node path comes from the registry's own URL-to-path mapping, so it matches where
                // that registry registered the provider.
                String url = zkregistry.toUrlPath(privoderUrl);

                Stat stat= DubboBeanManager.getDubboClient().checkExists().forPath(url);
                // The info log is written whenever the node exists, even if the health check below
                // then keeps it.
                if( stat !=null ) {
                    logger.info("delete provider node becase of connect error for 10 times :" + url);
                    //仅在提供者健康状态为ERROR时删除zk上的节点
                    String providerInstanceId=privoderUrl.getParameter("default.instance.id");
                    // A URL without the instance id parameter never leads to deletion.
                    if(providerInstanceId!=null && ClusterHealth.getHealth(providerInstanceId)== HealthLevel.ERROR.getLevel()) {
                        DubboBeanManager.getDubboClient().delete().forPath(url);
                    }
                }
            }
        }catch(Exception e){
            logger.warn(e);
        }
    }
}
