/*
 * Keeps the health indicator configuration in step between MC and ZooKeeper. At startup,
 * initIndicatorConfigs takes a distributed lock and clears the indicator subtree in ZooKeeper. For
 * each configurable indicator it then reads the saved JSON from MC, falls back to the metadata
 * defaults when MC has nothing or the saved key set no longer matches, and writes those defaults
 * back to MC before storing the chosen items under the indicator's ZooKeeper node. Later edits go
 * through saveModifiedIndicatorConfigs, which writes MC first and ZooKeeper second, and
 * setIndicatorConfigs copies the ZooKeeper values back into the caller's metadata as defaults.
 * Failures in either store are logged and swallowed, not thrown.
 */
package kd.bos.eye.api.appha.helper;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

/**
 * 配置工具类
 */
public class HealthIndicatorConfigHelper {

    private static final Log logger = LogFactory.getLog(HealthIndicatorConfigHelper.class);

    /**
     * Appended after the ZooKeeper root and cluster name, and also reused as the MC key prefix, so
     * both stores address an indicator as indicatorBasePath/name.
     */
    public static final String indicatorBasePath = "/runtime/monitor/config/indicator";
    /**
     * Read once at class load; every ZooKeeper client and root path in this class is derived from
     * it.
     */
    private static final String hosts = System.getProperty("configUrl");

    /**
     * The anonymous subclass keeps the generic type, so Jackson turns indicator JSON into a map of
     * item name to value.
     */
    private static final TypeReference<Map<String, Object>> dataType = new TypeReference<Map<String, Object>>() {
    };


    /**
     * 初始化健康度指标配置
     */
    public static void initIndicatorConfigs() {
        //1. 获取所有可配置的健康度指标信息
        Map<String, Map<String, ConfigItemMeta>> indicatorsMap = IndicatorsInspect.getConfigableIndicatorMeta();

        //2. 初始化
        DLock dLock = DLock.create("/dlock/monitor/initConfig/initHealthIndicatorConfig");
        try {
            // Only the caller that obtains the lock performs initialization; any other caller
            // returns without touching either store.
            if (!dLock.tryLock()) {
                return;
            }
            //2.1 删除ZK上已存在的全部配置
            deleteAllIndicatorsFromZK();

            //2.2 存储初始化配置信息
            for (Map.Entry<String, Map<String, ConfigItemMeta>> indicatorEntry : indicatorsMap.entrySet()) {
                String indicatorName = indicatorEntry.getKey();
                Map<String, ConfigItemMeta> indicatorValue = indicatorEntry.getValue();

                //获取MC上的配置信息
                String configJson = getIndicatorConfigsFromMC(indicatorName);
                Map<String, Object> configItems = new HashMap<>();
                // No saved configuration in MC: seed it with each item's default value so MC and
                // ZooKeeper start out identical.
                if (StringUtils.isEmpty(configJson)) {
                    //MC为空：写入默认值配置
                    for (Map.Entry<String, ConfigItemMeta> configEntry : indicatorValue.entrySet()) {
                        configItems.put(configEntry.getKey(), configEntry.getValue().getDefaultValue());
                    }
                    //更新MC配置
                    saveIndicatorConfigsToMC(indicatorName, configItems);
                } else {
                    // Starts empty so that a parse failure below still yields a map; with
                    // non-empty metadata the size check then reports a change, and the defaults
                    // win.
                    Map<String, Object> mcConfigItems = new HashMap<>();
                    //MC不为空：使用原配置
                    try {
                        //2.2.1 JSON串转成Map
                        mcConfigItems = Utils.OBJECT_MAPPER.readValue(configJson, dataType);
                    } catch (IOException e) {
                        logger.error("JSON from MC to Map failed. ERROR INFO: ", e);
                    }

                    //2.2.2 若原指标有变化，则使用默认值配置
                    if (originIndicatorHasChanged(mcConfigItems, indicatorValue)) {
                        //使用默认值配置
                        for (Map.Entry<String, ConfigItemMeta> configEntry : indicatorValue.entrySet()) {
                            configItems.put(configEntry.getKey(), configEntry.getValue().getDefaultValue());
                        }
                        //更新MC配置
                        saveIndicatorConfigsToMC(indicatorName, configItems);
                    } else {
                        // The key set is unchanged, so the values saved in MC are kept as they
                        // are.
                        configItems.putAll(mcConfigItems);
                    }
                }
                //将最终配置写入ZK
                saveIndicatorConfigsToZK(indicatorName, configItems);
            }

        } finally {
            dLock.unlock();
        }
    }

    /**
     * 指标配置-修改指标配置
     */
    public static void saveModifiedIndicatorConfigs(String indicatorName, Map<String, Object> configItems) {
        //1. 更新MC指标配置
        saveIndicatorConfigsToMC(indicatorName, configItems);

        //2. 更新ZK指标配置
        saveIndicatorConfigsToZK(indicatorName, configItems);
    }

    /**
     * 将ZK上存储的指标配置作为默认值写入indicatorsMap
     *
     * @param indicatorsMap 指标名称到配置项元数据的映射
     */
    public static void setIndicatorConfigs(Map<String, Map<String, ConfigItemMeta>> indicatorsMap) {
        Map<String, Map<String, Object>> indicatorConfigs = getIndicatorConfigsFromZK();
        for (Map.Entry<String, Map<String, Object>> indicatorEntry : indicatorConfigs.entrySet()) {
            String indicatorName = indicatorEntry.getKey();
            Map<String, Object> indicatorItems = indicatorEntry.getValue();
            for (Map.Entry<String, Object> itemEntry : indicatorItems.entrySet()) {
                // Every indicator and item name read from ZooKeeper is looked up directly in
                // indicatorsMap, so those names must already be present there; the stored value
                // becomes that item's default.
                indicatorsMap.get(indicatorName).get(itemEntry.getKey()).withDefaultValue(itemEntry.getValue());
            }
        }
    }


    /**
     * 判断是否有指标配置项发生了修改
     * 1. 判断配置个数是否相同
     * 2. 判断配置是否相同
     */
    private static boolean originIndicatorHasChanged(Map<String, Object> mcConfigItems,
                                                     Map<String, ConfigItemMeta> originIndicator) {
        //1. 判断配置个数是否相同
        if (mcConfigItems.size() != originIndicator.size()) {
            // Only keys are compared, never values: edited values survive, while any added or
            // removed item forces a reset.
            return true;
        }

        //2. 判断配置是否相同
        for (String config : mcConfigItems.keySet()) {
            if (!originIndicator.containsKey(config)) {
                return true;
            }
        }

        // Equal sizes plus every MC key being present in the metadata mean the two key sets are
        // identical, because map keys are unique.
        return false;
    }


    /**
     * 删除ZK上全部已配置的指标
     */
    private static void deleteAllIndicatorsFromZK() {
        CuratorFramework client = ZKFactory.getZKClient(hosts);
        String indicatorConfigBasePath = ZKFactory.getZkRootPath(hosts)
                + Instance.getClusterName()
                + indicatorBasePath;

        Stat exists = null;
        try {
            // Deletion runs only if the base node exists; deletingChildrenIfNeeded removes the
            // indicator nodes beneath it together with the base node itself.
            exists = client.checkExists().forPath(indicatorConfigBasePath);
            if (exists == null) {
                return;
            }
            client.delete().deletingChildrenIfNeeded().forPath(indicatorConfigBasePath);
        } catch (Exception e) {
            // The error is only logged, so initialization continues and later writes create or
            // overwrite nodes one by one.
            logger.error("Delete all indicator configs from ZK is failed. ERROR INFO: ", e);
        }
    }

    /**
     * 获取ZK上存储的全部已配置的指标及配置项
     *
     * @return Map < String, Map < String, Object>>
     */
    private static Map<String, Map<String, Object>> getIndicatorConfigsFromZK() {
        CuratorFramework client = ZKFactory.getZKClient(hosts);
        String indicatorConfigBasePath = ZKFactory.getZkRootPath(hosts)
                + Instance.getClusterName()
                + indicatorBasePath;

        Map<String, Map<String, Object>> indicatorConfigs = new HashMap<>();
        try {
            //获取全部的指标配置信息
            List<String> allIndicatorConfigs = client.getChildren().forPath(indicatorConfigBasePath);
            for (String indicatorConfig : allIndicatorConfigs) {
                String indicatorConfigPath = indicatorConfigBasePath + "/" + indicatorConfig;
                String indicatorConfigJson = new String(client.getData().forPath(indicatorConfigPath), StandardCharsets.UTF_8);
                Map<String, Object> configItems = new HashMap<>();
                try {
                    //JSON串转成Map
                    configItems = Utils.OBJECT_MAPPER.readValue(indicatorConfigJson, dataType);
                } catch (IOException e) {
                    // A node whose JSON cannot be parsed is still returned, mapped to an empty
                    // item map.
                    logger.error("JSON from MC to Map failed. ERROR INFO: ", e);
                }
                indicatorConfigs.put(indicatorConfig, configItems);
            }
        } catch (Exception e) {
            // Any ZooKeeper failure, including a missing base node, ends the scan and returns the
            // indicators read so far.
            logger.error("Get indicator config from ZK is failed. ERROR INFO: ", e);
        }
        return indicatorConfigs;
    }


    /**
     * 获取MC上存储的对应指标的配置
     *
     * @param indicatorName 需要获取的指标名称
     * @return 需要获取的指标配置JSON串
     */
    private static String getIndicatorConfigsFromMC(String indicatorName) {
        // Returns null when no MC server URL is configured, so no remote call is attempted.
        if (StringUtils.isEmpty(System.getProperty("mc.server.url"))) {
            return null;
        }

        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", Instance.getClusterName());
        // The MC key mirrors the ZooKeeper layout (indicatorBasePath plus indicator name), scoped
        // to the cluster through DCID.
        map.put("key", indicatorBasePath + "/" + indicatorName);
        String configJson = "";
        try {
            configJson = (String) MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null, map);
        } catch (Exception e) {
            if (e instanceof KDException) {
                // A KDException with code 626 is not logged, and other KDExceptions log their
                // arguments; any failure leaves configJson at its initial value.
                if (!"626".equals(((KDException) e).getErrorCode().getCode())) {
                    logger.error("Get indicator config from MC is failed. ERROR INFO: "
                            + Arrays.toString(((KDException) e).getArgs()), e);
                }
            } else {
                logger.error("Get indicator config from MC is failed. ERROR INFO: ", e);
            }
        }
        return configJson;
    }


    /**
     * 存储指标配置到MC
     *
     * @param indicatorName 指标名称
     * @param configItems   指标配置项及使用值。
     */
    private static void saveIndicatorConfigsToMC(String indicatorName, Map<String, Object> configItems) {
        if (StringUtils.isEmpty(System.getProperty("mc.server.url"))) {
            return;
        }

        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", Instance.getClusterName());
        map.put("key", indicatorBasePath + "/" + indicatorName);
        // MC receives the item map serialized by fastjson, whereas ZooKeeper nodes are written
        // with JSONUtils.
        map.put("value", JSON.toJSONString(configItems));

        try {
            MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveSetService", true, null, map);
        } catch (Exception e) {
            if (e instanceof KDException) {
                logger.error("Failed to save indicator config to MC. ERROR INFO:"
                        + Arrays.toString(((KDException) e).getArgs()));
            } else {
                logger.error("Failed to save indicator config to MC. ERROR INFO:" + e.getMessage());
            }
            // The failure is logged and swallowed, so callers such as saveModifiedIndicatorConfigs
            // still go on to write ZooKeeper.
            return;
        }
        logger.info("Save indicator config to MC successfully.");
    }

    /**
     * 存储指标配置到ZK
     *
     * @param indicatorName 指标名称
     * @param configItems   指标配置项及使用值。
     */
    private static void saveIndicatorConfigsToZK(String indicatorName, Map<String, Object> configItems) {
        CuratorFramework client = ZKFactory.getZKClient(hosts);
        String indicatorConfigPath = ZKFactory.getZkRootPath(hosts)
                + Instance.getClusterName()
                + indicatorBasePath + '/'
                + indicatorName;

        Stat exists = null;
        try {
            // On first write the node is created along with any missing parent containers; after
            // that its data is overwritten in place.
            exists = client.checkExists().forPath(indicatorConfigPath);
            if (exists == null) {
                client.create()
                        .creatingParentContainersIfNeeded()
                        .withMode(CreateMode.PERSISTENT)
                        .withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                        .forPath(indicatorConfigPath, JSONUtils.toString(configItems).getBytes(StandardCharsets.UTF_8));
            } else {
                client.setData().forPath(indicatorConfigPath, JSONUtils.toString(configItems).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // A failed write is only logged and is not reported to the caller.
            logger.error("Failed to save indicator config to ZK. ERROR INFO: ", e);
        }
    }

}
