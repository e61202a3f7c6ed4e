/*
 * Lifecycle service that, when DTS is enabled, starts config monitoring and the leader elections
 * that control the sync queue consumers. At start it creates a "dts-" + appid elector for each
 * appid known to DtsMQueueDefManager and deployed on this node, and it also creates the shared
 * "dts" elector and starts DtsUpgradeService when the running appid is deployed here; each elector
 * gets a ConsumerControllerListener. A config-change listener later registers queues for the
 * changed entity and starts any missing app elector. Static master queries read the shared
 * electors map, while getMaster and getMasterByAppId ask ElectFactory by elector name.
 */
package kd.bos.dts.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.config.DtsConfig;
import kd.bos.dts.config.change.DtsConfigChangeNotifier;
import kd.bos.dts.controller.ConsumerControllerListener;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.AppUtils;

public class DtsService implements Service {

    private static final Log logger = LogFactory.getLog(DtsService.class);

    private boolean started;

    /**
     * Electors started on this node, keyed by appid, with the shared elector under "dts"; an
     * absent key makes isAppidMaster return false.
     */
    private static Map<String, Elector> electors = new ConcurrentHashMap<>(2);

    /**
     * Read once when the class loads; it defaults to "bos" when the system property is unset.
     */
    public static final String DTS_RUNNING_APPID = System.getProperty("dts.running.appid", "bos");

    @Override
    public String getName() {
        return "DtsService";
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {

        try {
            // When DTS is disabled nothing starts, yet the finally block still marks the service
            // as started.
            if (DtsUtils.dtsEnable()) {
                // 初始化配置监控
                DtsConfigMonitor.init();
                if (DtsUtils.dtsBizRunEnable()) {
                    // Only appids already in DtsMQueueDefManager's set at this moment get an
                    // elector here; appids added later are picked up by the change listener below.
                    Set<String> dtsAppids = DtsMQueueDefManager.getDtsAppids();
                    dtsAppids.forEach(appid -> {
                        if (isCurrentNodeDeployApp(appid)) {
                            String dtsElectName = "dts-" + appid;
                            Elector appElector = ElectFactory.getElector(dtsElectName);
                            electors.put(appid, appElector);
                            appElector.registerListener(new ConsumerControllerListener(appid));
                            appElector.start();
                        }
                    });
                }

                if (isCurrentNodeDeployApp(DTS_RUNNING_APPID)) {
                    //初始化 dts 队列消费者
                    Elector elector = ElectFactory.getElector("dts");
                    electors.put("dts", elector);
                    elector.registerListener(new ConsumerControllerListener("dts"));
                    elector.start();
                    DtsUpgradeService.start();
                }

                // 监听dts配置变更，按需初始化队列定义和应用选举器
                DtsConfigChangeNotifier.registerListener(changeInfo -> {
                    // The work runs on a pool thread with its own request context for the changed
                    // account and tenant, and the listener waits on the latch until that work
                    // ends; countDown sits in the finally block, so the wait ends even when the
                    // work throws.
                    CountDownLatch latch = new CountDownLatch(1);
                    ThreadPools.executeOnce("DtsConfigChangeListener-Change", () -> {
                        try {
                            ThreadLifeCycleManager.start();
                            RequestContext context = RequestContext.create();
                            context.setAccountId(changeInfo.getAccountId());
                            context.setTenantId(changeInfo.getTenantId());

                            String businessType = changeInfo.getBusinessType();
                            String entityNumber = changeInfo.getEntityName();
                            DtsMQueueDefManager.initQueueIfAbsent(businessType, entityNumber);

                            if (DtsUtils.dtsBizRunEnable()){
                                String appid = DtsConfig.get().getAppidByEntityNumber(entityNumber);
                                // The containsKey check keeps one elector per appid across
                                // repeated changes for entities of the same app.
                                if (!electors.containsKey(appid) && isCurrentNodeDeployApp(appid)) {
                                    String dtsElectName = "dts-" + appid;
                                    Elector appElector = ElectFactory.getElector(dtsElectName);
                                    electors.put(appid, appElector);
                                    appElector.registerListener(new ConsumerControllerListener(appid));
                                    appElector.start();
                                }
                            }

                        } finally {
                            ThreadLifeCycleManager.end();
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                    }

                });
            }
        } finally {
            started = true;
        }
    }

    private boolean isCurrentNodeDeployApp(String targetAppid) {
        // 当前节点是否启用
        boolean consumerRegionEnable = ConfigForInitConsumer.isConsumerRegionEnable("dts");
        if (!consumerRegionEnable) {
            //如果当前节点不启用，则无需处理
            return false;
        }

        boolean appSplit = Instance.isAppSplit();
        // In app-split mode the target must match one of this instance's appids, ignoring case;
        // with no appids the target is not hosted.
        if (appSplit) {
            String[] appids = Instance.getAppIds();
            if (appids == null){
                return false;
            }else {
                for (String appid: appids){
                    if (appid.equalsIgnoreCase(targetAppid)){
                        return true;
                    }
                }
                return false;
            }
        }else{
            String[] deployAppIds = Instance.getAppIds();

            // Without app split, a node that deploys separate apps hosts only its listed appids,
            // matched case-sensitively; otherwise it hosts every appid, so any target returns true
            // on a node that is not deployed alone.
            boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(deployAppIds);
            if (isCurrentDeployAlone){
                for (String deployAppId:deployAppIds){
                    if (targetAppid.equals(deployAppId)){
                        return true;
                    }
                }
            }else{
                //非单独部署
                return true;
            }
            return false;
        }
    }

    @Override
    public void stop() {

    }

    public static boolean isMaster() {
        return isAppidMaster("dts");
    }

    public static boolean isAppidMaster(String appid) {
        Elector elector = electors.get(appid);
        return elector != null ? elector.isMaster() : false;
    }

    /**
     * <p>获取当前master节点的标识</p>
     *
     * @return 返回当前master节点的实例标识
     */
    public static String getMaster() {
        // Asks ElectFactory for the shared elector directly instead of reading the electors map.
        return ElectFactory.getElector("dts").getMaster().getInstanceId();
    }

    public static String getMasterByAppId(String appid) {
        // The running appid maps to the shared "dts" elector, any other appid to its "dts-" + appid
        // elector, the name start() registers it under.
        if (appid.equalsIgnoreCase(DTS_RUNNING_APPID)){
            appid = "dts";
        } else {
            appid = "dts-" + appid;
        }
        // The log line records the elector name, because appid has been rewritten above, for
        // example to "dts-" + appid for an appid other than the running one.
        String instanceId = ElectFactory.getElector(appid).getMaster().getInstanceId();
        StringBuilder stringBuilder = new StringBuilder("kd.bos.dts.service.DtsService.getMasterByAppId:");
        stringBuilder.append("appid#").append(appid);
        stringBuilder.append(",instanceId#").append(instanceId);
        logger.info(stringBuilder.toString());
        return instanceId;
    }
}
