/*
 * Caches the data-sync rules read from t_dts_datasyncconfig, with one instance per account id
 * taken from the RequestContext. Each instance maps entity numbers to their config items. A marker
 * key in a shared local memory cache shows that the map is current: when the marker expires or
 * removeCache deletes it, the next getConfig reloads. The first load runs under a lock and fills
 * the map in place. Later reloads are done by one thread at a time into a fresh map, which
 * replaces the old one only if loading succeeded. Loading also registers each entity's tables in
 * RelationTablesCache, which the table-name lookups here rely on. Other methods derive destination
 * rules, field lists and table information from the map, the relation cache or entity metadata.
 */
package kd.bos.orm.datasync.agent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DataSyncConfigItem;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * 同步规则缓存
 *
 */
public class DataSyncConfigCache {

    /**
     * Shared by every instance. It holds only the per-account marker keys, which expire after the
     * configured timeout and so force periodic reloads.
     */
    private static LocalMemoryCache cache;
    private static Log logger = LogFactory.getLog(DataSyncConfigCache.class);
    /**
     * One cache object per account id.
     */
    private static Map<String, DataSyncConfigCache> instances = new ConcurrentHashMap<>(2);

    /**
     * Entity number → its config items. One entity can have several items, for example one per
     * destination.
     */
    private Map<String, List<DataSyncConfigItem>> dataSyncConfigMap = new ConcurrentHashMap<>(16);
    /**
     * The marker key carries the account id, so accounts sharing the local cache keep separate
     * load states.
     */
    private final String hasInitConfig;
    private String accountId;

    /**
     * Once present for the marker key, this flag means a load has finished, and getConfig switches
     * to its refresh path. The flag is true while a refresh runs.
     */
    private Map<String, AtomicBoolean> configChangedStatus = new ConcurrentHashMap<>(8);

    static {
        try {
            CacheConfigInfo cc = new CacheConfigInfo();
            cc.setMaxItemSize(5000);
            cc.setTimeout(300);
            cc.setTimeToLive(true);
            cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("bos", "dts", cc);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private DataSyncConfigCache(){
        this.hasInitConfig = "hasInitConfig";
    }

    private DataSyncConfigCache(String accountId){
        this.accountId = accountId;
        this.hasInitConfig = "hasInitConfig" + this.accountId;
    }

    public static DataSyncConfigCache get(){
        String accountId = RequestContext.get().getAccountId();
        // Uses the current request's account id. ConcurrentHashMap rejects a null key, so this
        // needs an account in the context.
        return instances.computeIfAbsent(accountId, v-> new DataSyncConfigCache(v));
    }


    public void initConfig() {
        // Items are appended to the current map. getConfig clears the map first, because a second
        // call on a filled map would add the same rows again.
        initConfig(this.dataSyncConfigMap);
    }

    public void initConfig(Map<String, List<DataSyncConfigItem>> dataSyncConfigMap) {
        // Only enabled rows whose status is prepare, working or suspend are loaded.
        String sql = "select fid,fentitynumber,fentityfields,fdestinationtype,fregion,fmappingrule,fstatus,ftables,fbusinesstype from t_dts_datasyncconfig where fenable='1' "
                     +" and fstatus in ('prepare','working','suspend')";
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
            // The query runs in its own new transaction, inside a DtsExcludeSyncContext opened
            // around the whole load.
            try (TXHandle h = TX.requiresNew()) {
                DB.query(DBRoute.basedata, sql, new Object[0],
                        new ResultSetHandler<Map<String, DataSyncConfigItem>>() {
                            @Override
                            public Map<String, DataSyncConfigItem> handle(ResultSet rs) throws Exception {
                                DataSyncConfigItem configItem = null;
                                try {
                                    while (rs.next()) {
                                        String  bussinesstype = rs.getString("fbusinesstype");
                                        // Rows whose business type is not enabled are skipped and
                                        // never reach the map.
                                        if (!BusinessTypeEnable.instance.isBusinessTypeEnable(bussinesstype)){
                                            continue;
                                        }
                                        configItem = new DataSyncConfigItem();
                                        DestinationTransRule rule = new DestinationTransRule();
                                        configItem.setDestinationRule(rule);
                                        configItem.setId(rs.getLong("fid"));
                                        configItem.setEntityNumber(rs.getString("fentitynumber"));
                                        configItem.setEntityfields(rs.getString("fentityfields"));
                                        rule.setType(DestinationType.getType(rs.getString("fdestinationtype")));
                                        rule.setRegion(getRegion(rs.getString("fregion")));
                                        rule.setMappingrule(rs.getString("fmappingrule"));
                                        rule.setBusinessType(bussinesstype);
                                        configItem.setStatus(rs.getString("fstatus"));
                                        String entityNumber = configItem.getEntityNumber();
                                        // The first item of an entity creates its list and maps
                                        // each of the entity's tables to it in
                                        // RelationTablesCache. Later items of that entity reuse
                                        // the list.
                                        List<DataSyncConfigItem> ls = dataSyncConfigMap.get(entityNumber);
                                        if (ls == null) {
                                            ls = new ArrayList<>(2);
                                            dataSyncConfigMap.put(entityNumber, ls);
                                            // 只要缓存有更新这两处的缓存都要更新
                                            Set<String> tableNames = getTableNamesByEntityNumber(entityNumber);
                                            for (String tableName : tableNames) {
                                                RelationTablesCache.get().putTableNameEntityNumber(tableName, entityNumber);
                                            }
                                        }
                                        ls.add(configItem);
                                    }

                                    // The handler's return value is unused. Results land in the
                                    // map that was passed in.
                                    return null;
                                } catch (SQLException sqlException) {
                                    // The wrapped exception reaches the outer catch and is only
                                    // logged. The marker then stays unset, so the next getConfig
                                    // tries again.
                                    throw new KDException(sqlException, BosErrorCode.sQL, String.format("Error:%s", sqlException.getMessage()));
                                }
                            }

                            private String getRegion(String region) {
                                if (region == null) {
                                    return null;
                                }
                                // Splits on commas, trims each part and drops blank ones. For
                                // example, " cn, ,us " becomes "cn,us" and an empty string becomes
                                // "".
                                String[] details = region.split(",");
                                List<String> detailSet = new ArrayList<>();
                                for (String detail : details) {
                                    if (detail.trim().length() > 0) {
                                        detailSet.add(detail.trim());
                                    }
                                }
                                return detailSet.stream().collect(Collectors.joining(","));
                            }
                        });
            }
            // Reached only after a load that threw nothing. The flag is created once and is never
            // replaced by later loads.
            cache.put(hasInitConfig, hasInitConfig);
            configChangedStatus.computeIfAbsent(hasInitConfig, k-> new AtomicBoolean(false));
        } catch (Exception e) {
            String msg = String.format("dtserror:%s;  sql:%s", e.getMessage(), sql);
            logger.error(msg, e);
        }

    }

    private List<DataSyncConfigItem> getConfig(String entityNumber) {
        // The marker is missing, so the map may be stale or was never loaded.
        if (!cache.contains(hasInitConfig)) {
            AtomicBoolean isGettingConfig = configChangedStatus.get(hasInitConfig);
            // First-load path. The check is repeated under the lock, and a thread that finds the
            // marker already set just reads the map another thread filled.
            if(isGettingConfig == null) {
                synchronized (this) {
                    if (!cache.contains(hasInitConfig)) {
                        // During an upgrade, the marker is set without loading, so lookups see the
                        // current map, empty if nothing loaded yet, until the marker goes away.
                        if (UpgraderStatus.status.isUpgradering()) {
                            cache.put(hasInitConfig, hasInitConfig);
                        } else {
                            dataSyncConfigMap.clear();
                            initConfig();
                        }
                    } else {
                        return dataSyncConfigMap.get(entityNumber);
                    }
                }
            } else {
                // Refresh path. Only the thread that wins the compareAndSet reloads. Others return
                // the current map at once, without waiting.
                if(isGettingConfig.compareAndSet(false, true)) {
                    try {
                        Map<String, List<DataSyncConfigItem>> newConfigMap = new ConcurrentHashMap<>(16);
                        initConfig(newConfigMap);
                        // The marker is present only if this load succeeded. After a failed load
                        // the old map is kept.
                        if (cache.contains(hasInitConfig)) {
                            dataSyncConfigMap = newConfigMap;
                        }
                    }finally {
                        // Reset in finally, so a failed refresh does not block later ones.
                        isGettingConfig.set(false);
                    }
                }
            }
        }

        return dataSyncConfigMap.get(entityNumber);
    }

    public void removeCache() {
        // 仅需要更新hasInitConfig全部业务表即可
        cache.remove(hasInitConfig);
    }

    public void removeCache(String entityNumber) {
        // 仅需要更新hasInitConfig全部业务表即可
        cache.remove(hasInitConfig);
    }

    public DestinationTransRule[] getEntitySyncDestinationType(String entityNumber) {
        return getDestinationType(entityNumber, false);
    }

    public DestinationTransRule[] getWorkingDestinationType(String entityNumber) {
        return getDestinationType(entityNumber, true);
    }

    private DestinationTransRule[] getDestinationType(String entityNumber, boolean isOnlyWorking) {
      List<DataSyncConfigItem> items = null;
        if (isOnlyWorking) {
            // The working-only path reads the map directly and never triggers a load.
            items = dataSyncConfigMap.get(entityNumber);
        } else {
            items = getConfig(entityNumber);
        }
        List<DestinationTransRule> dtype = new ArrayList<>();
        if (items != null && items.size() > 0) {
            items.forEach(v -> {
                DestinationTransRule rule = v.getDestinationRule();
                if(isOnlyWorking) {
                    // Of the items, only those with status working are returned.
                    if (ConfigureItemStatus.working == v.getStatus()) {
                        dtype.add(rule);
                    }
                }else{
                    dtype.add(rule);
                }
            });
        }

        // Always returns an array, empty when the entity has no items.
        return dtype.toArray(new DestinationTransRule[0]);
    }

    /**
     * 根据表名获得对应的搜索与缓存规则
     */
    public DestinationTransRule[] getTransRuleByTableName(String tableName) {
        String entityNumber = getEntityNumberByTableName(tableName);
        if (entityNumber == null) {
            // Null, unlike an empty array, means the table maps to no known entity.
            return null;
        }
        return getEntitySyncDestinationType(entityNumber);
    }

    /**
     * 表对应的同步规则中是否包含业务库同步
     */
    public boolean isContainBDSyncRule(String tableName) {
        DestinationTransRule[] rules = getTransRuleByTableName(tableName);
        if (rules != null) {
            for (DestinationTransRule rule : rules) {
                if (rule.getType() == DestinationType.BUSINESSDB) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getEntityNumberByTableName(String table) {
        if(table == null){
            return null;
        }
        if(!cache.contains(hasInitConfig)){
            // Called only so that a load fills RelationTablesCache. The table name stands in as
            // the entity number, and the result is ignored.
            getConfig(table);
        }
        return RelationTablesCache.get().getEntityNumberByTableName(table.toLowerCase());
    }

    public String getFieldsByEntityName(String entityNumber) {
        if (entityNumber == null || "".equals(entityNumber)) {
            return null;
        }
        // Entity numbers are lowercased for the lookup. The fields of the first FULLTEXT item are
        // returned.
        List<DataSyncConfigItem> dataSyncConfigItems = getConfig(entityNumber.toLowerCase());

        if (dataSyncConfigItems != null && !dataSyncConfigItems.isEmpty()) {
            for (DataSyncConfigItem dataSyncConfigItem : dataSyncConfigItems) {
                if (DestinationType.FULLTEXT == dataSyncConfigItem.getDestinationRule().getType()) {
                    return dataSyncConfigItem.getEntityfields();
                }
            }
        }
        return null;
    }

    public String getFieldsByEntityName(String entityNumber, String region) {
        if (entityNumber == null || "".equals(entityNumber)) {
            return null;
        }
        List<DataSyncConfigItem> dataSyncConfigItems = getConfig(entityNumber.toLowerCase());

        if (dataSyncConfigItems != null && !dataSyncConfigItems.isEmpty()) {
            for (DataSyncConfigItem dataSyncConfigItem : dataSyncConfigItems) {
                // The region is matched ignoring case against the normalized region string, and it
                // must not be null.
                if (DestinationType.FULLTEXT == dataSyncConfigItem.getDestinationRule().getType()
                        && region.equalsIgnoreCase(dataSyncConfigItem.getDestinationRule().getRegion())) {
                    return dataSyncConfigItem.getEntityfields();
                }
            }
        }
        return null;
    }

    public Set<String> getTableNamesByEntityNumber(String entityNumber) {
        return RelationTablesCache.get().getTableNamesByEntityNumber(entityNumber);
    }

    public Set<TableInfo> getEntityTableInfos(String entityNumber) {
        return RelationTablesCache.get().getEntityTableInfos(entityNumber);
    }

    public Set<TableInfo> getDefaultTableInfosForPlugin(String entityNumber) {
        // Collects table names from metadata: the main alias, alias_group for each plain property
        // that has a non-empty alias and a table group, entry tables with their groups, and
        // alias_l when any multi-language text property exists. For example, main "T_A" with group
        // "G" gives "t_a" and "t_a_g".
        DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);
        Set<String> tables = new HashSet<>(10);
        Set<TableInfo> tableInfoSet = new HashSet<>(10);
        String tableName = entityType.getAlias().toLowerCase();
        tables.add(tableName);
        AtomicBoolean hasMultiFiled = new AtomicBoolean(false);
        entityType.getProperties().forEach(v -> {
            if (!(v instanceof DynamicCollectionProperty)) {
                try {
                    // The property class is loaded by name. A failed lookup is rethrown as a
                    // KDException.
                    if (Class.forName("kd.bos.entity.property.MuliLangTextProp").isAssignableFrom(v.getClass())) {
                        hasMultiFiled.set(true);
                    }
                    String alias = v.getAlias();
                    if (alias != null && alias.length() > 0) {
                        String tableGroup = v.getTableGroup();
                        if (tableGroup != null) {
                            tables.add(tableName + "_" + tableGroup.toLowerCase());
                        }
                    }
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.findPropertyFailed, "MuliLangTextProp not found");
                }
            } else {
                try {
                    if (Class.forName("kd.bos.entity.property.EntryProp").isAssignableFrom(v.getClass())) {
                        if (((DynamicCollectionProperty) v).getItemType().getAlias() != null) {
                            DynamicCollectionProperty entry = (DynamicCollectionProperty) v;
                            String entryTableName = entry.getItemType().getAlias().toLowerCase();
                            if (entryTableName.length() > 0) {
                                tables.add(entryTableName);
                            }
                            ((DynamicCollectionProperty) v).getItemType().getProperties().forEach(p -> {
                                String propAlias = p.getAlias();
                                if (!(p instanceof DynamicCollectionProperty)) {
                                    if (propAlias != null && propAlias.length() > 0) {
                                        String propTableGroup = p.getTableGroup();
                                        if (propTableGroup != null) {
                                            tables.add(entryTableName + "_" + propTableGroup.toLowerCase());
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.findPropertyFailed, "EntryProp not found");
                }
            }
        });
        if (hasMultiFiled.get()) {
            tables.add(tableName + "_l");
        }

        // Every returned table uses the entity's primary key alias, lowercased, as its relation
        // field.
        String relationField = entityType.getPrimaryKey().getAlias().toLowerCase();
        for (String table : tables) {
            tableInfoSet.add(new TableInfo(table, relationField));
        }

        return tableInfoSet;
    }

    public String getRelationField(String entityNumber, String tableName) {

        // Entity tables are checked before relation tables. Names match ignoring case, and null is
        // returned when neither set contains the table.
        for (TableInfo info : getEntityTableInfos(entityNumber)) {
            if (info.getTableName().equalsIgnoreCase(tableName)) {
                return info.getRelationField();
            }
        }
        for (TableInfo info : getRelationTableInfos(entityNumber)) {
            if (info.getTableName().equalsIgnoreCase(tableName)) {
                return info.getRelationField();
            }
        }
        return null;
    }

    public Set<TableInfo> getRelationTableInfos(String entityNumber) {
        return RelationTablesCache.get().getRelationTableInfos(entityNumber);
    }

    public boolean isRelationtable(String tableName) {
        // True only when the table maps to an entity and appears among that entity's relation
        // tables.
        String entityNumber = getEntityNumberByTableName(tableName);
        if (entityNumber != null) {
            Set<TableInfo> tableInfos = getRelationTableInfos(entityNumber);
            for (TableInfo info : tableInfos) {
                if (info.getTableName().equalsIgnoreCase(tableName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
