/*
 * Creates and deletes RocketMQ topics and subscription groups on the master brokers of one
 * cluster, using a shared admin client. Each public operation first gets a started
 * DefaultMQAdminExt from getAdminExt, keyed by cluster name and name-server host. It then resolves
 * the cluster's master addresses through getMasterAddrSet, which caches them per cluster name for
 * the life of the process. The create methods check each master first, and only the node that wins
 * a distributed lock keyed by cluster and name writes the config. Subscription groups seen on each
 * broker are cached in a map that creation fills lazily and deletion trims. Any failure is logged
 * and rethrown as a KDException naming the host and the topic or group.
 */
package kd.bos.mq.rocket;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;
import kd.bos.util.CollectionUtils;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.protocol.body.SubscriptionGroupWrapper;
import org.apache.rocketmq.common.subscription.SubscriptionGroupConfig;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.apache.rocketmq.tools.admin.MQAdminExt;
import org.apache.rocketmq.tools.command.CommandUtil;

public class RocketMQTopicUtil {

    private static final Log LOGGER=LogFactory.getLog(RocketMQTopicUtil.class);

    /**
     * Admin clients keyed "clustername_host". Each is started before it is stored and is never
     * removed, so every client held here is running.
     */
    private static final Map<String, DefaultMQAdminExt> NAMESRV_ADMINEXT_MAP = new ConcurrentHashMap<>(2);

    /**
     * Master broker addresses per cluster name, filled on first lookup. Nothing here refreshes or
     * removes an entry, so brokers added later are not seen.
     */
    private static final Map<String, Set<String>> CLUSTERNAME_MASTERADDR_MAP = new ConcurrentHashMap<>(2);
    
    /**
     * Subscription group table per broker address, fetched from the broker once and then consulted
     * instead of asking the broker again.
     */
    private static final Map<String, ConcurrentMap<String, SubscriptionGroupConfig>> BROKERIP_SUBSCRIPTIONGROUP_MAP = new ConcurrentHashMap<>(2);

    /**
     * Serialises only the creation of admin clients in getAdminExt.
     */
    private static final Object LOCKER=new Object();

    /**
     * queueNums becomes both the read and the write queue count, and only for masters where the
     * topic is absent, so an existing topic keeps its queue counts. It returns true on completion
     * and otherwise throws.
     */
    public static boolean createTopic(RocketInfo rocketInfo, String topic, int queueNums, RPCHook rpcHook) {
        try {
            DefaultMQAdminExt mqAdminExt = getAdminExt(rocketInfo, rpcHook);
            Set<String> masterSet = getMasterAddrSet(mqAdminExt, rocketInfo.getClustername());
            for (String address : masterSet) {
                TopicConfig topicConfig = mqAdminExt.examineTopicConfig(address, topic);
                // 已经存在的不能在后面进行度列信息的修改
                if (topicConfig == null) {
                    // The lock name does not depend on the master, so cluster "c1" and topic
                    // "orders" always lock "c1_orders".
                    DLock dLock=DLock.create(rocketInfo.getClustername() + "_" + topic);
                    try{
                        // A node that loses tryLock skips this master without waiting, so it can
                        // return true before the lock holder has created the topic there.
                        if(dLock.tryLock()){
                            topicConfig = new TopicConfig(topic);
                            topicConfig.setReadQueueNums(queueNums);
                            topicConfig.setWriteQueueNums(queueNums);
                            mqAdminExt.createAndUpdateTopicConfig(address, topicConfig);
                        }else{
                            //自己未获取到锁,等待获取到锁的节点给master加配置信息
                        }
                    }finally {
                        // Runs whether or not tryLock succeeded.
                        dLock.unlock();
                    }
                }

            }
            return true;
        } catch(Exception e){
            LOGGER.error("error when RocketMQTopicUtil createTopic:",e);
            // Every exception is wrapped, including the KDException that getMasterAddrSet throws
            // when it finds no masters.
            throw new KDException(e,BosErrorCode.rocketmqException,"error when RocketMQTopicUtil createTopic,namesrvAddr:"+rocketInfo.getHost()+",topic:"+topic);
        }
    }

    /**
     * Removes the topic from every name server the admin client is configured with first, and then
     * from every master of the cluster.
     */
    public static boolean deleteTopic(RocketInfo rocketInfo, String topic, RPCHook rpcHook) {
        try {
            DefaultMQAdminExt mqAdminExt = getAdminExt(rocketInfo, rpcHook);
            // The configured name-server list is copied into a set because deleteTopicInNameServer
            // takes a set.
            Set<String> clusterSet = new HashSet<>(mqAdminExt.getNameServerAddressList());
            mqAdminExt.deleteTopicInNameServer(clusterSet, topic);
            Set<String> brokerAddressSet = getMasterAddrSet(mqAdminExt, rocketInfo.getClustername());
            mqAdminExt.deleteTopicInBroker(brokerAddressSet, topic);
            return true;
        } catch(Exception e){
            LOGGER.error("error when RocketMQTopicUtil deleteTopic:",e);
            throw new KDException(e,BosErrorCode.rocketmqException,"error when RocketMQTopicUtil deleteTopic,namesrvAddr:"+rocketInfo.getHost()+",topic:"+topic);
        }
    }

    /**
     * Same per-master, lock-guarded pattern as createTopic, except that it checks for existence
     * against the cached group table of each broker.
     */
    public static boolean createSubscriptionGroup(RocketInfo rocketInfo,String groupName, RPCHook rpcHook) {
        try {
            DefaultMQAdminExt mqAdminExt = getAdminExt(rocketInfo, rpcHook);
            Set<String> masterSet = getMasterAddrSet(mqAdminExt, rocketInfo.getClustername());
            for(String address : masterSet){
                // 获取该broker的所有subscriptionGroup
                ConcurrentMap<String, SubscriptionGroupConfig> subscriptionGroupConfigMap=BROKERIP_SUBSCRIPTIONGROUP_MAP.get(address);
                if(subscriptionGroupConfigMap==null){
                    // The group table is fetched with a 5000 ms timeout, and the table object
                    // itself becomes the cache entry for this broker.
                    SubscriptionGroupWrapper allSubscriptionGroup = mqAdminExt.getUserSubscriptionGroup(address, 5000);
                    BROKERIP_SUBSCRIPTIONGROUP_MAP.put(address,allSubscriptionGroup.getSubscriptionGroupTable());
                    subscriptionGroupConfigMap=allSubscriptionGroup.getSubscriptionGroupTable();
                }
                // For example, when "g1" is missing from broker A's table, a default
                // SubscriptionGroupConfig named "g1" is written to A.
                if(!subscriptionGroupConfigMap.containsKey(groupName)){
                    // For cluster "c1" and group "g1" the lock name is "c1_g1", shared across all
                    // masters.
                    DLock dLock=DLock.create(rocketInfo.getClustername()+"_"+groupName);
                    try{
                        // Losing the lock means this master is skipped without waiting, as in
                        // createTopic.
                        if(dLock.tryLock()){
                            SubscriptionGroupConfig subscriptionGroupConfig = new SubscriptionGroupConfig();
                            subscriptionGroupConfig.setGroupName(groupName);
                            mqAdminExt.createAndUpdateSubscriptionGroupConfig(address, subscriptionGroupConfig);
                        }else{
                            //自己未获取到锁,等待获取到锁的节点给master加配置信息
                        }
                    }finally {
                        dLock.unlock();
                    }
                }

            }
            return true;
        } catch(Exception e){
            LOGGER.error("error when RocketMQTopicUtil createSubscriptionGroup:",e);
            throw new KDException(e,BosErrorCode.rocketmqException,"error when RocketMQTopicUtil createSubscriptionGroup,namesrvAddr:"+rocketInfo.getHost()+",groupName:"+groupName);
        }
    }

    /**
     * The group is deleted on every master, and it is also removed from that broker's cached table
     * when one exists.
     */
    public static boolean deleteSubscriptionGroup(RocketInfo rocketInfo, String groupName, RPCHook rpcHook) {
        try {
            DefaultMQAdminExt mqAdminExt = getAdminExt(rocketInfo, rpcHook);
            Set<String> masterSet = getMasterAddrSet(mqAdminExt, rocketInfo.getClustername());
            for(String masterIp : masterSet){
                mqAdminExt.deleteSubscriptionGroup(masterIp,groupName,true);
                ConcurrentMap<String, SubscriptionGroupConfig> subscriptionGroupConfigMap=BROKERIP_SUBSCRIPTIONGROUP_MAP.get(masterIp);
                if(subscriptionGroupConfigMap!=null){
                    // Without this, a later createSubscriptionGroup would still see the group in
                    // the cache and skip recreating it.
                    subscriptionGroupConfigMap.remove(groupName);
                }
            }
            return true;
        } catch(Exception e){
            LOGGER.error("error when RocketMQTopicUtil deleteSubscriptionGroup:",e);
            throw new KDException(e,BosErrorCode.rocketmqException,"error when RocketMQTopicUtil deleteSubscriptionGroup,namesrvAddr:"+rocketInfo.getHost()+",groupName:"+groupName);
        }
    }

    /**
     * Returns the cached set when present. Otherwise it asks the name server for the cluster's
     * master addresses and caches the answer.
     */
    private static Set<String> getMasterAddrSet(MQAdminExt mqAdminExt, String clusterName) throws Exception {
        if(CLUSTERNAME_MASTERADDR_MAP.containsKey(clusterName)){
            return CLUSTERNAME_MASTERADDR_MAP.get(clusterName);
        }
        Set<String> masterSet = CommandUtil.fetchMasterAddrByClusterName(mqAdminExt, clusterName);
        // A null or empty result is treated as a misconfigured cluster name, and nothing is
        // cached.
        if (CollectionUtils.isEmpty(masterSet)) {
            LOGGER.error("error when RocketMQTopicUtil fetchMasterAddrByClusterName,clusterName:"+clusterName);
            throw new KDException(BosErrorCode.rocketmqException,"error when RocketMQTopicUtil fetchMasterAddrByClusterName,namesrvAddr:"+mqAdminExt.getNameServerAddressList()+",clusterName:"+clusterName);
        }
        // When two first callers race, both fetch, the first stored set wins, and each caller
        // returns its own fetched set.
        CLUSTERNAME_MASTERADDR_MAP.putIfAbsent(clusterName, masterSet);
        return masterSet;
    }

    /**
     * Double-checked lazy creation: the lock-free get serves the common case, and the second get
     * under LOCKER stops two threads from both creating a client.
     */
    public static DefaultMQAdminExt getAdminExt(RocketInfo rocketInfo,RPCHook rpcHook) throws MQClientException {
        // For cluster "c1" on host "h:9876" the key is "c1_h:9876". The rpcHook is used only when
        // the client is first created and is ignored on later calls.
        String key=rocketInfo.getClustername()+"_"+rocketInfo.getHost();
        DefaultMQAdminExt mqAdminExt=NAMESRV_ADMINEXT_MAP.get(key);
        if(mqAdminExt==null){
            synchronized (LOCKER){
                mqAdminExt=NAMESRV_ADMINEXT_MAP.get(key);
                if(mqAdminExt==null){
                    // The 5000 is the admin client's timeout in milliseconds.
                    mqAdminExt = new DefaultMQAdminExt(rpcHook,5000);
                    mqAdminExt.setNamesrvAddr(rocketInfo.getHost());
                    mqAdminExt.setInstanceName(RocketmqFactory.getInstanceName("demo"));
                    // The client is started before it is put in the map, so the lock-free read
                    // above never returns an unstarted client.
                    mqAdminExt.start();
                    NAMESRV_ADMINEXT_MAP.put(key,mqAdminExt);
                }
            }
        }
        return mqAdminExt;
    }
}
