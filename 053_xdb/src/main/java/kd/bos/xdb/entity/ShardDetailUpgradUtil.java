/*
 * Records one shard-detail row per sharding table of an entity, so the stored detail matches the
 * runtime sharding configs. isUpgraded remembers, per account, whether the detail table exists on
 * the base route. initShardingDeatil has two paths. During entity-table sync it rewrites the rows
 * when the sorted table names differ from the runtime configs; otherwise it inserts only when the
 * entity has no rows yet. Both init methods check, take a lock on the same account/entity key, and
 * check again before inertShardingDeatil builds the rows and inserts them in a separate
 * transaction.
 */
package kd.bos.xdb.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mservice.SyncEntityTableContext;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.AttributeEnum;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardDetailUpgradUtil {
    private static final Log log = LogFactory.getLog(ShardDetailUpgradUtil.class);

    /**
     * Keyed by account id; computeIfAbsent creates at most one cache per key, so each account's
     * existence check is held in one instance.
     */
    private static final Map<String, UpgradedCache> upgradMap = new ConcurrentHashMap<>();

    /**
     * Looks up t_cbs_shard_detail on the base route only on the first isUpgraded call, then
     * returns the stored answer, so a table created later is not seen by this instance.
     */
    static class UpgradedCache {
        private boolean exitsTableLoad = false;

        private boolean upgraded = false;

        public boolean isUpgraded() {
            if (!exitsTableLoad) {
                upgraded = DB.exitsTableForManager(DBRoute.base, "t_cbs_shard_detail");
                exitsTableLoad = true;
            }
            return upgraded;
        }
    }

    /**
     * The account comes from the current request context, so the answer is for the calling tenant
     * only.
     */
    public static boolean isUpgraded() {
        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        return upgradMap.computeIfAbsent(accountId, key -> new UpgradedCache()).isUpgraded();
    }

    /**
     * Rows must already be built from the same configs that are passed in; configs for child
     * tables and main tables are both accepted.
     */
    public static void initShardingDeatil(ShardConfigEntity configEntity, List<ShardingConfig> shardingConfigs) {
        String entityNumber = configEntity.getEntitynumber();
        // 同步实体表时，检查分片配置的表是否已变更
        if (SyncEntityTableContext.get() != null) {
            // Checking before locking avoids taking the lock when the stored tables already match
            // the runtime ones.
            if (isRuntimeChange(entityNumber, shardingConfigs)) {
                RequestContextInfo rc = RequestContextInfo.get();
                String lockKey = getInitShardDetailLockKey(rc.getAccountId(), entityNumber);
                try {
                    // The comparison is repeated inside the lock because another holder may have
                    // rewritten the rows between the first check and acquiring the lock.
                    DLock.lock(lockKey, () -> {
                        // double check all shards
                        if (isRuntimeChange(entityNumber, shardingConfigs)) {
                            // 删除明细原始注册数据
                            ShardDetailRepository.get().deleteDetail(entityNumber);
                            // Old rows are deleted first, so the insert leaves exactly one row per
                            // runtime config instead of adding to stale ones.
                            inertShardingDeatil(configEntity, shardingConfigs);
                            // 分片配置开启元数据同步，更新分片进程配置
                            if (ShardTaskConfig.isConfigInitFromDetailEnable()) {
                                ShardingManager.get().notifyReloadShardingConfig(entityNumber);
                            }
                        }
                        return null;
                    });
                } catch (Exception e) {
                    // The failure is logged with the entity number and rethrown wrapped, so the
                    // caller's sync also fails.
                    log.error(String.format("ShardDetailUpgradUtil runtimeChange inertShardingDeatil error, entityNumber:%s", entityNumber), e.getMessage());
                    throw ExceptionUtil.wrap(e);
                }
            }
        } else {
            // Outside a sync any existing row counts as initialized, and nothing is rewritten even
            // if the tables differ.
            long cnt = ShardDetailRepository.get().countDetail(entityNumber);
            if (cnt > 0) {
                return;
            }
            RequestContextInfo rc = RequestContextInfo.get();
            String lockKey = getInitShardDetailLockKey(rc.getAccountId(), entityNumber);
            kd.bos.dlock.DLock lock = kd.bos.dlock.DLock.create(lockKey);
            // tryLock does not wait: if another holder has the key, this call returns without
            // inserting.
            if (lock.tryLock()) {
                try {
                    // double check all shards
                    cnt = ShardDetailRepository.get().countDetail(entityNumber);
                    if (cnt > 0) {
                        // Returning here still runs the finally block, so the lock is released.
                        return;
                    }
                    // 明细未初始化，并且不是动态也据源
                    inertShardingDeatil(configEntity, shardingConfigs);
                } catch (Exception e) {
                    log.error(String.format("ShardDetailUpgradUtil inertShardingDeatil error, entityNumber:%s", entityNumber), e.getMessage());
                    throw ExceptionUtil.wrap(e);
                } finally {
                    // Reached only after tryLock succeeded, so unlock is never called for a lock
                    // that was not acquired.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Counts rows by table name rather than by entity, so a single privacy table can be registered
     * even when the entity already has other rows.
     */
    public static void initPrivacyShardingDeatil(ShardConfigEntity configEntity, ShardingConfig shardingConfig) {
        String entityNumber = configEntity.getEntitynumber();
        RequestContextInfo rc = RequestContextInfo.get();
        // The lambda cannot reassign a local variable, so the count is kept in an AtomicLong and
        // updated inside the locked block.
        AtomicLong cnt = new AtomicLong(ShardDetailRepository.get().countDetailByTable(shardingConfig.getTable()));
        if (cnt.get() > 0) {
            return;
        }
        try {
            String lockKey = getInitShardDetailLockKey(rc.getAccountId(), entityNumber);
            DLock.lock(lockKey, () -> {
                // double check all shards
                cnt.set(ShardDetailRepository.get().countDetailByTable(shardingConfig.getTable()));
                if (cnt.get() > 0) {
                    return null;
                }
                // The single config is wrapped in a one-element list to reuse the shared row
                // builder.
                inertShardingDeatil(configEntity, new ArrayList<ShardingConfig>() {{add(shardingConfig);}});
                // 分片配置开启元数据同步，更新分片进程配置
                if (ShardTaskConfig.isConfigInitFromDetailEnable()) {
                    ShardingManager.get().notifyReloadShardingConfig(entityNumber);
                }
                return null;
            });
        } catch (Exception e) {
            log.error(String.format("ShardDetailUpgradUtil initPrivacyShardingDeatil error, entityNumber:%s", entityNumber), e.getMessage());
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The list is sized to the config count; each config yields exactly one row, and all rows go
     * in one insertDetail call.
     */
    private static void inertShardingDeatil(ShardConfigEntity configEntity, List<ShardingConfig> runtimeShardingConfigs) {
        List<ShardDetailEntity> detailEntityList = new ArrayList<>(runtimeShardingConfigs.size());
        for (ShardingConfig config : runtimeShardingConfigs) {
            ShardDetailEntity detailEntity = new ShardDetailEntity();
            detailEntityList.add(detailEntity);
            detailEntity.setEntitynumber(configEntity.getEntitynumber());
            detailEntity.setName(config.getName());
            detailEntity.setTablename(config.getTable());
            detailEntity.setLevel(config.getLevel());
            detailEntity.setDbRouteKey(config.getOptions().getDbRouteKey());
            // Child-table rows carry their parent table and the join fields. The attribute is the
            // first flag that matches, in the order lang, group, lk, tc, wb, privacy. For example,
            // a table flagged as both group and privacy is stored as is_group_table, and one with
            // no flag gets "".
            if (config instanceof ChildrenTableConfig) {
                ChildrenTableConfig childrenTableConfig = (ChildrenTableConfig)  config;
                detailEntity.setParenttable(childrenTableConfig.getParent().getTable());
                detailEntity.setParentfield(childrenTableConfig.getParentField());
                detailEntity.setJoinfield(childrenTableConfig.getJoinField());
                String attribute =childrenTableConfig.isLangTableConfig() ? AttributeEnum.is_lang_table.name()
                        : childrenTableConfig.isGroupTableConfig() ? AttributeEnum.is_group_table.name()
                        : childrenTableConfig.isLkTableConfig() ? AttributeEnum.is_lk_table.name()
                        : childrenTableConfig.isTcTableConfig() ? AttributeEnum.is_tc_table.name()
                        : childrenTableConfig.isWbTableConfig() ? AttributeEnum.is_wb_table.name()
                        : childrenTableConfig.isPrivacyTableConfig() ? AttributeEnum.is_privacy_table.name() : "";
                detailEntity.setAtrribute(attribute);
            } else {
                // entity
                detailEntity.setShardproperties(configEntity.getShardingfields());
                detailEntity.setIndexproperties(XDBManagerUtil.getStrategyParamsProperties(configEntity.getStrategyparams()).getProperty("indices"));
                // shard field
                FieldDefine[] shardDefines = config.getOptions().getShardDefines();
                StringBuilder shardStr = new StringBuilder();
                for (FieldDefine shardDefine : shardDefines) {
                    shardStr.append(shardDefine.toString()).append(',');
                }
                // Drops the trailing comma: defines a and b build "a,b," and are stored as "a,b".
                // At least one shard define is required, since an empty array gives substring(0,
                // -1), which throws.
                detailEntity.setShardfield(shardStr.substring(0, shardStr.length() - 1));
                // index field
                IndexDefine[] indexDefines = config.getOptions().getIndexDefines();
                // Index fields are optional; when none are defined, indexfield is left unset
                // rather than stored as an empty string.
                if (indexDefines != null && indexDefines.length > 0) {
                    StringBuilder indexStr = new StringBuilder();
                    for (IndexDefine indexDefine : indexDefines) {
                        indexStr.append(indexDefine.toString()).append(',');
                    }
                    detailEntity.setIndexfield(indexStr.substring(0, indexStr.length() - 1));
                }
                // parent field
                detailEntity.setParentfield(((MainTableConfig) config).getPKField());
            }
        }
        // The insert runs inside its own XDBExternal scope named insertDetail, which
        // try-with-resources closes even when insertDetail throws.
        try(XDBExternal tx = XDBExternal.requiresNew("insertDetail")) {
            ShardDetailRepository.get().insertDetail(detailEntityList);
        }
    }

    /**
     * Compares table names as sorted arrays, so order does not matter but counts do. For example,
     * stored [t_b, t_a] against runtime [t_a, t_b] gives false, and [t_a, t_a] against [t_a] gives
     * true.
     */
    private static boolean isRuntimeChange(String entityNumber, List<ShardingConfig> runtimeShardingConfigs) {
        List<ShardDetailEntity> detailEntityList = ShardDetailRepository.get().loadDetailList(entityNumber);
        String[] curTableArray = detailEntityList.stream().map(item -> item.getTablename()).toArray(String[]::new);
        String[] runtimeTableArray = runtimeShardingConfigs.stream().map(item -> item.getTable()).toArray(String[]::new);

        Arrays.sort(curTableArray);
        Arrays.sort(runtimeTableArray);

        // 判断数组是否相同
        return !Arrays.equals(curTableArray, runtimeTableArray);
    }

    /**
     * For account 100 and entity bd_x this yields "/xdbsharding/init_shard/100/bd_x"; both init
     * methods use it, so they exclude each other for the same entity.
     */
    public static String getInitShardDetailLockKey(String accountId, String entityName) {
        return "/xdbsharding/init_shard/" + accountId + "/" + entityName;
    }

}
