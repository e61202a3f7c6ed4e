/*
 * Keeps, per account, a database list of entity ids whose data sync must be retried, stored in
 * t_dts_retryids and grouped by sync config id. getInstance hands out one instance per account id
 * taken from the request context. store turns a destination rule into a split key, finds the
 * matching sync config (reloading the config snapshot on a miss), and writes the ids in chunks of
 * 1000, each chunk in its own new transaction. queryRetryList, queryRetryIds and removeItem then
 * list, decode and delete the pending rows per config id. getConfig maps a config id back to its
 * rule config. initConfigMap rebuilds both config maps together, and both lookups use it.
 */
package kd.bos.dts.retry;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.PreparedBatch;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsThreadContext;

public class RetryStroageDbImpl implements RetryStroage {
    /**
     * One instance per account id; computeIfAbsent on a ConcurrentHashMap creates at most one
     * instance for an account, even when first calls race.
     */
    private static Map<String, RetryStroage> instances = new ConcurrentHashMap<>(2);
    /**
     * Split key to sync config. initConfigMap replaces the whole map rather than adding entries to
     * it.
     */
    private Map<String, SyncConfigInfo> configMap = new HashMap<>(1);
    private static final int BATCH_SIZE = 1000;
    /**
     * Config fid to rule config. It is cleared and refilled in the same pass that replaces
     * configMap.
     */
    private Map<Long, DestinationRuleConfig> configIdMaps = new ConcurrentHashMap<>(1);

    private String accountId;

    /**
     * The parameters are config fid, encoded entity id and a newly generated row id, in that
     * order.
     */
    private String inserSql = "insert into t_dts_retryids(fconfigid,fentityid,fid) values(?,?,?)";


    public RetryStroageDbImpl(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Needs a RequestContext on the current thread, because its account id picks the instance.
     */
    public static RetryStroage getInstance() {
        String accountId = RequestContext.get().getAccountId();
        return instances.computeIfAbsent(accountId, v -> new RetryStroageDbImpl(v));
    }

    @Override
    public void store(DestinationTransRule destination, String entityNumber, List<Object> ids) {
        // The key is built from entity number, destination type name, region and mapping rule, and
        // it must match the keys returned by the snapshot DAO.
        String key = DtsUtils.getEntitySplitKey(entityNumber, destination.getType().getName(), destination.getRegion(), destination.getMappingrule());
        // Double-checked reload: only one thread rebuilds at a time, and the inner check skips a
        // rebuild that another thread has just done.
        if (!configMap.containsKey(key)) {
            synchronized (this) {
                if (!configMap.containsKey(key)) {
                    initConfigMap();
                }
            }
        }
        SyncConfigInfo config = configMap.get(key);
        // If the key is still absent after a reload, no snapshot config exists for this
        // destination, so storing fails.
        if (config == null) {
            throw new KDException(DtsErrorCode.dtserror, "not config " + key);
        }
        // Consecutive chunks of at most 1000 ids, for example 2500 ids become chunks of 1000, 1000
        // and 500, and each chunk is a separate batch and transaction.
        List<List<Object>> parts = Lists.partition(ids, 1000);
        parts.stream().forEach(list -> batchStore(list, config));

    }

    private void batchStore(List<Object> ids, SyncConfigInfo config) {
        // Empty chunks return before any transaction is opened.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew();
             DtsThreadContext dtsContext = DtsThreadContext.create();
        ) {

            PreparedBatch batch = DB.prepareBatch(DBRoute.basedata, inserSql);
            ids.forEach(v -> {
                batch.setParam(0, config.getFid());
                // 按 类型前缀]]:值 的格式保存
                String value = null;
                // The type prefix is what lets queryRetryIds rebuild the value: Long 42 becomes
                // "L]]:42", String "abc" becomes "S]]:abc", and Integer 7 becomes "O]]:7:Integer".
                if (v instanceof Long) {
                    value = "L]]:" + v;
                } else if (v instanceof String) {
                    value = "S]]:" + v;
                } else {
                    value = "O]]:" + v + ":" + v.getClass().getSimpleName();
                }
                batch.setParam(1, value);
                // The row key is a fresh generated id. The entity id is stored only in fentityid,
                // so storing the same id twice gives two rows.
                long id = IDService.get().genLongId();
                batch.setParam(2, id);
                batch.addBatch();
            });
            // All rows of the chunk are sent in one batch.
            batch.executeBatch();
        }

    }

    /**
     * For each snapshot item it builds a DestinationTransRule from the item's fields and resolves
     * it with the entity number, keyed by the item's fid.
     */
    private void initConfigMap() {
        configMap = DtsSnapConfigDao.instance.getConfigItems();
        configIdMaps.clear();
        configMap.forEach((k, v) -> {
            DestinationTransRule rule = new DestinationTransRule();
            rule.setBusinessType(v.getBusinessType());
            rule.setMappingrule(v.getMappingrule());
            rule.setRegion(v.getRegion());
            rule.setType(DestinationType.getType(v.getDestinationtype()));
            DestinationRuleConfig config = DestinationRuleConfig.get(v.getEntitynumber(), rule);
            configIdMaps.put(v.getFid(), config);

        });

    }

    @Override
    public List<Long> queryRetryList() {
        List<Long> ls = new ArrayList<>(8);
        // distinct makes each config id appear once, however many ids are pending for it.
        try (DataSet ds = DB.queryDataSet("queryRetryList", DBRoute.basedata, "select distinct fconfigid from t_dts_retryids")) {
            ds.forEach(v -> {
                Long id = v.getLong("fconfigid");
                ls.add(id);
            });
        }
        return ls;
    }


    @Override
    public List<Object> queryRetryIds(Long config) {
        List<Object> ls = new ArrayList<>(8);
        try (DataSet ds = DB.queryDataSet("queryRetryIds", DBRoute.basedata, "select  fentityid from t_dts_retryids where fconfigid=? ", new Object[]{config});) {
            ds.forEach(v -> {
                String id = v.getString("fentityid");
                // 格式 (L/S/O]]:object:type)
                String[] iddes = id.split("]]:");
                String type = iddes[0];
                if ("S".equals(type)) {
                    ls.add(iddes[1]);
                } else if ("L".equals(type)) {
                    ls.add(Long.valueOf(iddes[1]));
                }
            });
        }
        return ls;
    }

    @Override
    public void removeItem(Long v) {
        // A null config id is ignored.
        if (v == null) {
            return;
        }
        // Delete failures are logged, not thrown, so the caller carries on.
        try {
            try (TXHandle tx = TX.requiresNew();
                 DtsThreadContext dtsContext = DtsThreadContext.create();
            ) {
                DB.execute(DBRoute.basedata, "delete from t_dts_retryids where fconfigid=? ", new Object[]{v});
            }
        } catch (Exception e) {
            ExceptionLogger.error(RetryStroageDbImpl.class, "RetryStroageDbImpl.removeItem exception", e);
        }

    }

    public String getAccountId() {
        return this.accountId;
    }

    @Override
    public DestinationRuleConfig getConfig(Long config) {
        // This uses the same double-checked reload as store. If the id is unknown even after the
        // reload, the method returns null.
        if (!configIdMaps.containsKey(config)) {
            synchronized (this) {
                if (!configIdMaps.containsKey(config)) {
                    initConfigMap();
                }
            }
        }
        return configIdMaps.get(config);
    }
}
