/*
 * Reads and writes monitor configuration rows in T_MONITOR_CONFIG, with a distributed cache in
 * front of single-key reads. Key lookups try the cache first and fall back to the database, which
 * refills the cache, while single-row updates write to both. initConfigToDb reconciles the table
 * against DefaultConfig.DEFAULT_CONFIG_LIST under a distributed lock and one transaction. Rows
 * whose key is no longer a default are deleted, missing defaults are inserted, and defaults with a
 * higher version overwrite the stored row but keep its FID. The list queries mask the PMM password
 * value before returning entities.
 */
package kd.bos.eye.config.custom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * @description: Monitor统一配置数据的数据库层处理
 */
public class ConfigDbHelper {

    private static final Log logger = LogFactory.getLog(ConfigDbHelper.class);

    /**
     * The always-true (1=1) lets getConfigsByKey append every optional filter as " AND ...", with
     * no special case for the first one.
     */
    private static final String QUERY_SQL = "SELECT FID,FKEY,FVALUE,FMODULE,FVERSION,FDESCRIPTION FROM T_MONITOR_CONFIG WHERE (1=1)";
    private static final String QUERY_VALUE = "SELECT FVALUE FROM T_MONITOR_CONFIG WHERE FKEY = ?";
    private static final String DELETE_SQL = "DELETE FROM T_MONITOR_CONFIG WHERE FID = ?";
    /**
     * Parameters are bound in column order: id, key, value, module, version, description.
     */
    private static final String INSERT_SQL = "INSERT INTO T_MONITOR_CONFIG(FID,FKEY,FVALUE,FMODULE,FVERSION,FDESCRIPTION) values(?,?,?,?,?,?)";
    /**
     * Placeholder order is value, module, version, description, then FID for the WHERE clause, and
     * both update methods build their parameter lists in exactly that order.
     */
    private static final String UPDATE_SQL = "UPDATE T_MONITOR_CONFIG SET FVALUE=?,FMODULE=?,FVERSION=?,FDESCRIPTION=? WHERE FID=?";
    // 缓存超时时间默认8小时
    private static final int TIMEOUT_SECOND = 8 * 60 * 60;
    /**
     * Cache region named monitor that holds raw config values keyed by PREFIX plus the config key.
     */
    private static final DistributeSessionlessCache CONFIG_CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                    "monitor",
                    new DistributeCacheHAPolicy(true, false));

    /**
     * Cache keys are scoped by cluster name: in cluster c1, key monitor.oplog.enable is stored as
     * c1-monitor-config-monitor.oplog.enable.
     */
    private static final String PREFIX = Instance.getClusterName() + "-monitor-config-";

    /**
     * @description: 通过key获取value(优先缓存)
     **/
    public synchronized static String getValueByKey(String key) {
        try {
            String cacheValue = CONFIG_CACHE.get(PREFIX + key);
            if (cacheValue != null) {
                return cacheValue;
            }
        } catch (Exception e) {
            // A cache failure is only logged, so the call still answers from the database.
            logger.error("Failed to get monitor config by cache. ERROR INFO: ", e);
        }
        // Reached on a cache miss or a cache error, and the DB lookup repopulates the cache for
        // TIMEOUT_SECOND (8 * 60 * 60 = 28800 s).
        return getValueByKeyFromDB(key);
    }

    public static String getValueByKey(String key, String defaultValue) {
        String value = getValueByKey(key);
        // Null and the empty string both fall back to the default, so a stored empty value such as
        // the initial monitor.pmm.url yields defaultValue.
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * @description: 通过key获取value
     **/
    public static String getValueByKeyFromDB(String key) {
        // Returns the first row's FVALUE, or null when no row matches or the query throws. Only a
        // found row is cached, so a key with no row goes to the database on every call.
        List<Object> values = new ArrayList<>();
        values.add(key);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(QUERY_VALUE, values));
        String value = null;
        try {
            List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
            if (!results.isEmpty()) {
                value = results.get(0).getString("fvalue");
                CONFIG_CACHE.put(PREFIX + key, value, TIMEOUT_SECOND);
            }
        } catch (Exception e) {
            logger.error("Getting monitor unified config value by key is error. ", e);
        }
        return value;
    }

    // 根据默认文件(版本)初始化DB中数据
    public synchronized static void initConfigToDb() {
        ThreadPools.executeOnce("init_monitor_table_config", () -> {
            // When DBHelper reports no configured database, nothing is reconciled.
            if (DBHelper.dbIsConfigured()) {
                DLock dLock = DLock.create(getPath());
                try {
                    // Only the node that gets the distributed lock on getPath() reconciles, and
                    // any other node returns at once without waiting.
                    if (!dLock.tryLock()) {
                        return;
                    }
                    // All three phases share one transaction. Delete, add and update each rethrow
                    // their errors, which are caught below and logged with only the message.
                    try (TXHandle txHandle = TX.required()) {
                        Map<String, ConfigEntity> dbConfigs = configEntityListToMap(getAllConfigs());
                        Map<String, ConfigEntity> defaultConfigs = defaultConfigInfoListToMap();
                        Map<String, List<ConfigEntity>> resultMap = needToChangeConfig(dbConfigs, defaultConfigs);
                        // Deletes run before inserts and updates, and the insert step still
                        // rechecks each key in the database, skipping keys that already have a
                        // value.
                        deleteConfigFromDb(resultMap.get("needToDelete"));
                        addConfigsToDb(resultMap.get("needToAdd"));
                        updateConfigsToDb(resultMap.get("needToUpdate"));
                        logger.info("init configs to DB with thread-"  + Thread.currentThread(), resultMap);
                    } catch (Exception e) {
                        logger.error("init monitor table config failed.", e.getMessage());
                    }
                } finally {
                    dLock.unlock();
                }
            }
        });
    }

    public static void updateConfigsToDb(List<ConfigEntity> configEntityList) {
        try {
            // All updates go out in one batch. A failure is logged and rethrown so the transaction
            // block in initConfigToDb sees it.
            List<Request> requests = new ArrayList<>(configEntityList.size());
            for (ConfigEntity configEntity : configEntityList) {
                List<Object> paramList = new ArrayList<>(5);
                paramList.add(configEntity.getValue());
                paramList.add(configEntity.getModule());
                paramList.add(configEntity.getVersion());
                paramList.add(configEntity.getDescription());
                // FID goes last to match the WHERE placeholder. On the init path this is the
                // existing row's ID, copied in by needToChangeConfig.
                paramList.add(configEntity.getId());
                DBRequest dbRequest = new DBRequest();
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(UPDATE_SQL, paramList));
                requests.add(dbRequest);
            }
            MetadataFactory.getStatement().executeUpdateBatch(requests);
        } catch (Exception e) {
            logger.error("Updating monitor's configs to DB is error. ", e);
            throw e;
        }
    }

    public synchronized static void updateConfigToDb(ConfigEntity configEntity) {
        try {
            List<Object> paramList = new ArrayList<>(5);
            paramList.add(configEntity.getValue());
            paramList.add(configEntity.getModule());
            paramList.add(configEntity.getVersion());
            paramList.add(configEntity.getDescription());
            paramList.add(configEntity.getId());
            DBRequest dbRequest = new DBRequest();
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(UPDATE_SQL, paramList));
            MetadataFactory.getStatement().executeUpdate(dbRequest);
            // The cache is refreshed only after the write succeeds, so getValueByKey returns the
            // new value at once. Errors are logged and swallowed, not rethrown as in the batch
            // methods.
            CONFIG_CACHE.put(PREFIX + configEntity.getKey(), configEntity.getValue(), TIMEOUT_SECOND);
        } catch (Exception e) {
            logger.error("Updating monitor's config to DB is error. ", e);
        }
    }

    public static void deleteConfigFromDb(List<ConfigEntity> configEntityList) {
        try {
            // Issues one delete per entity, matched by FID. The first failure stops the loop and
            // is rethrown.
            for (ConfigEntity configEntity : configEntityList) {
                List<Object> paramList = new ArrayList<>(1);
                paramList.add(configEntity.getId());
                DBRequest dbRequest = new DBRequest();
                dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(DELETE_SQL, paramList));
                MetadataFactory.getStatement().executeDelete(dbRequest);
            }
        } catch (Exception e) {
            logger.error("Deleting monitor's useless configs from DB is error. ", e);
            throw e;
        }
    }

    public static void addConfigsToDb(List<ConfigEntity> configEntityList) {
        try {
            List<Request> requests = new ArrayList<>(configEntityList.size());
            for (ConfigEntity configEntity : configEntityList) {
                // Skips keys that already hold a value in the database. This lookup also caches
                // that value.
                if (getValueByKeyFromDB(configEntity.getKey()) != null) {
                    continue;
                }
                List<Object> paramList = new ArrayList<>(6);
                paramList.add(configEntity.getId());
                paramList.add(configEntity.getKey());
                paramList.add(configEntity.getValue());
                paramList.add(configEntity.getModule());
                paramList.add(configEntity.getVersion());
                paramList.add(configEntity.getDescription());
                DBRequest dbRequest = new DBRequest();
                dbRequest.setInsertRequest(new DBRequest.InsertRequest(INSERT_SQL, paramList));
                requests.add(dbRequest);
            }
            // Submits whatever is left after the skips, which can be an empty list when every key
            // already exists.
            MetadataFactory.getStatement().executeInsertBatch(requests);
        } catch (Exception e) {
            logger.error("Saving monitor's configs to DB is error. ", e);
            throw e;
        }
    }

    /**
     * Loads every row unfiltered. Any failure, including a non-numeric FVERSION in
     * Integer.parseInt, discards all rows and returns an empty immutable list.
     */
    public static List<ConfigEntity> getAllConfigs() {
        List<Object> values = new ArrayList<>();
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(QUERY_SQL, values));
        List<ConfigEntity> configEntities;
        try {
            List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
            configEntities = new ArrayList<>(results.size());
            for (Result result : results) {
                ConfigEntity configEntity = new ConfigEntity();
                configEntity.setId(result.getString("fid"));
                configEntity.setKey(result.getString("fkey"));
                // The PMM password is replaced by a fixed mask. Writing such an entity back
                // through an update method would store the mask as FVALUE.
                if ("monitor.pmm.password".equals(result.getString("fkey"))) {
                    configEntity.setValue("******");
                } else {
                    configEntity.setValue(result.getString("fvalue"));
                }
                configEntity.setModule(result.getString("fmodule"));
                configEntity.setVersion(Integer.parseInt(result.getString("fversion")));
                configEntity.setDescription(result.getString("fdescription"));
                configEntities.add(configEntity);
            }
        } catch (Exception e) {
            configEntities = Collections.emptyList();
            logger.error("Getting all monitor unified configs is error. ", e);
        }
        return configEntities;
    }

    /**
     * Both filters are optional, and with neither one the call returns getAllConfigs(). Key is a
     * substring LIKE match and module an exact FMODULE match: key pmm with module thirdAppConfig
     * appends " AND FKEY LIKE ? AND FMODULE = ?" with parameters %pmm% and thirdAppConfig.
     */
    public static List<ConfigEntity> getConfigsByKey(String key, String module) {
        if (StringUtils.isEmpty(key) && StringUtils.isEmpty(module)) {
            return getAllConfigs();
        }
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_SQL);
        List<Object> values = new ArrayList<>();
        if (StringUtils.isNotEmpty(key)) {
            queryStringBuilder.append(" AND FKEY LIKE ?");
            values.add("%" + key + "%");
        }
        if (StringUtils.isNotEmpty(module)) {
            queryStringBuilder.append(" AND FMODULE = ?");
            values.add(module);
        }
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(queryStringBuilder.toString(), values));
        List<ConfigEntity> configEntities;
        try {
            List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
            configEntities = new ArrayList<>(results.size());
            for (Result result : results) {
                ConfigEntity configEntity = new ConfigEntity();
                configEntity.setId(result.getString("fid"));
                configEntity.setKey(result.getString("fkey"));
                // Uses the same masking and the same all-or-nothing error handling as
                // getAllConfigs.
                if ("monitor.pmm.password".equals(result.getString("fkey"))) {
                    configEntity.setValue("******");
                } else {
                    configEntity.setValue(result.getString("fvalue"));
                }
                configEntity.setModule(result.getString("fmodule"));
                configEntity.setVersion(Integer.parseInt(result.getString("fversion")));
                configEntity.setDescription(result.getString("fdescription"));
                configEntities.add(configEntity);
            }
        } catch (Exception e) {
            configEntities = Collections.emptyList();
            logger.error("Getting monitor unified configs by key is error. ", e);
        }
        return configEntities;
    }

    /**
     * Maps each default key to an entity with a freshly generated T_MONITOR_CONFIG ID and the
     * ConfigModule number as module. The new ID is kept only when the key is inserted, because
     * updates swap in the stored row's ID.
     */
    private static Map<String, ConfigEntity> defaultConfigInfoListToMap() {
        Map<String, ConfigEntity> configEntityMap = new HashMap<>(DefaultConfig.DEFAULT_CONFIG_LIST.size());
        if (DefaultConfig.DEFAULT_CONFIG_LIST.isEmpty()) {
            return configEntityMap;
        }
        for (ConfigInfo configInfo : DefaultConfig.DEFAULT_CONFIG_LIST) {
            configEntityMap.put(configInfo.getKey(),
                    new ConfigEntity(String.valueOf(DB.genLongId("T_MONITOR_CONFIG")),
                        configInfo.getKey(),
                        configInfo.getValue(),
                        configInfo.getModule().getNumber(),
                        configInfo.getVersion(),
                        configInfo.getDescription())
            );
        }
        return configEntityMap;
    }

    /**
     * If two rows share a key, the later row replaces the earlier one in the map.
     */
    private static Map<String, ConfigEntity> configEntityListToMap(List<ConfigEntity> configEntityList) {
        Map<String, ConfigEntity> configEntityMap = new HashMap<>(configEntityList.size());
        if (configEntityList.isEmpty()) {
            return configEntityMap;
        }
        for (ConfigEntity configEntity : configEntityList) {
            configEntityMap.put(configEntity.getKey(), configEntity);
        }
        return configEntityMap;
    }

    /**
     * Sorts keys into three buckets: keys only in the DB are deleted, keys only in the defaults
     * are added, and keys in both are updated only when the default's version is strictly higher.
     * For example, monitor.oplog.enable at default version 2 is updated over a stored version 1
     * but left alone at stored version 2 or 3, so its stored value survives.
     */
    private static Map<String, List<ConfigEntity>> needToChangeConfig(Map<String, ConfigEntity> dbConfigs, Map<String, ConfigEntity> defaultConfigs) {
        List<ConfigEntity> needToAddList = new ArrayList<>();
        List<ConfigEntity> needToUpdateList = new ArrayList<>();
        List<ConfigEntity> needToDeleteList = new ArrayList<>();
        // 找到需要删除的配置
        for (Map.Entry<String, ConfigEntity> configEntityEntry : dbConfigs.entrySet()) {
            if (!defaultConfigs.containsKey(configEntityEntry.getKey())) {
                needToDeleteList.add(configEntityEntry.getValue());
            }
        }
        // 找到需要添加或修改的配置
        for (Map.Entry<String, ConfigEntity> configEntityEntry : defaultConfigs.entrySet()) {
            if (!dbConfigs.containsKey(configEntityEntry.getKey())) {
                needToAddList.add(configEntityEntry.getValue());
            } else if (configEntityEntry.getValue().getVersion() > dbConfigs.get(configEntityEntry.getKey()).getVersion()) {
                // 需要升级的新版本沿用数据库中旧记录的ID
                ConfigEntity newConfigEntity = configEntityEntry.getValue();
                // Sets the existing FID on the default entity so the UPDATE targets the stored row
                // instead of the newly generated ID.
                newConfigEntity.setId(dbConfigs.get(configEntityEntry.getKey()).getId());
                needToUpdateList.add(newConfigEntity);
            }
        }
        // These bucket names are the keys initConfigToDb reads back.
        Map<String, List<ConfigEntity>> resultMap = new HashMap<>(2);
        resultMap.put("needToAdd", needToAddList);
        resultMap.put("needToUpdate", needToUpdateList);
        resultMap.put("needToDelete", needToDeleteList);
        return resultMap;
    }

    private static String getPath() {
        // Every node uses this same fixed path, so they all contend for one lock.
        return "/dlock/monitor/initConfig/" + "initMonitorConfig";
    }

}
