/*
 * Runs an endless background loop that, about once an hour, purges old idempotency records for
 * every tenant, account and database route held in IdempotentNamespacePool. run sleeps and then
 * calls clean, which walks each pool entry, installs a request context for its tenant and account,
 * and hands that entry's route keys to cleanHistoryByDBRoute. cleanHistoryByDBRoute caches DBRoute
 * objects and calls cleanHistory once per route. cleanHistory first claims an hour-scoped
 * idempotency key for the route through IdempotentServiceHelper and returns early when the helper
 * reports the key as already in use. Otherwise it cleans the route and marks the key as completed
 * or failed.
 */
package kd.bos.kdtx.common.idemponent.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.pojo.IdempotentNamespace;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.idemponent.utils.IdempotentNamespacePool;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 幂等性记录清理定时任务
 * 1、每60分钟清理一次历史数据
 */
public class IdempotentStorageCleanTask implements IdempotentService, Runnable {
    private static final Log logger = LogFactory.getLog(IdempotentStorageCleanTask.class);

    /**
     * Cache of DBRoute objects by route key, filled on first use in cleanHistoryByDBRoute so each
     * key is turned into a DBRoute only once.
     */
    private volatile Map<String, DBRoute> dbRouteMap = new HashMap<>();

    /**
     * Minutes slept before each cleaning round; run sleeps first, so the first cleaning starts one
     * full interval after the thread starts.
     */
    private static int CLEAN_HISTORY_TIME = 60;

    /**
     * Holder class: the JVM builds INSTANCE when getInstance first touches this class, giving one
     * lazily created instance without explicit locking.
     */
    private static class IdempotentStorageCleanTaskSingle {
        private static final IdempotentStorageCleanTask INSTANCE = new IdempotentStorageCleanTask();
    }

    private IdempotentStorageCleanTask() {
    }

    public static IdempotentStorageCleanTask getInstance() {
        return IdempotentStorageCleanTaskSingle.INSTANCE;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastParam) {
        String dbRoute = (String) param;
        IdempotentProperties idempotentProperties = new IdempotentProperties();
        idempotentProperties.setAlivedTime(60L * 60 * 1000L);
        String timeKey = getTimeKey();
        idempotentProperties.setIdempotentKey("IdempotentStorageCleanTask"+ dbRoute +timeKey);
        idempotentProperties.setStorageStrategy(StorageStrategyEnum.REDIS);
        idempotentProperties.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        idempotentProperties.setDbRoute(DBRoute.of(dbRoute));
        return idempotentProperties;
    }

    /**
     * 获取精确到小时的时间字符串
     */
    private String getTimeKey() {
        // A new SimpleDateFormat is created on each call. The pattern yields ten digits running
        // from the year down to the hour in the JVM's default time zone, so the resulting key
        // changes once per hour.
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH");
        return simpleDateFormat.format(date);
    }

    @Override
    public void run() {
        while (true) {
            // An interrupted sleep is only logged, and the loop still goes on to clean.
            try {
                TimeUnit.MINUTES.sleep(CLEAN_HISTORY_TIME);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
            // Any exception from a round is logged and the loop continues, so one failed round
            // does not end the thread.
            try {
                clean();
            } catch (Exception e) {
                logger.error("定时清理幂等记录异常:", e);
            }
        }
    }

    /**
     * 进行清理动作
     */
    private void clean() {
        Map<String, IdempotentNamespace> namespaceMap = IdempotentNamespacePool.getAll();
        for (Map.Entry<String, IdempotentNamespace> namespaceEntry : namespaceMap.entrySet()) {
            String key = namespaceEntry.getKey();
            IdempotentNamespace namespace = namespaceEntry.getValue();
            // Pool keys are built as tenantId#accountId, so index 0 is the tenant and index 1 is
            // the account.
            String[] tenantIdAccountId = key.split("#");
            RequestContext rc = RequestContext.create();
            rc.setTenantId(tenantIdAccountId[0]);
            rc.setAccountId(tenantIdAccountId[1]);
            // Sets the context on this thread before the routes are cleaned, so that cleaning and
            // the error logs in cleanHistoryByDBRoute run under this tenant and account.
            RequestContext.copyAndSet(rc);
            Set<String> dbRoutes = namespace.getDbRoutes();
            cleanHistoryByDBRoute(dbRoutes);
        }
    }

    /**
     * 清理之前的记录
     * @param dbRoutes
     */
    private void cleanHistoryByDBRoute(Set<String> dbRoutes) {
        // Reads the context that clean has just installed; it is used here only for the error
        // message.
        RequestContext rc = RequestContext.get();
        for (String dbRouteKey : dbRoutes) {
            DBRoute dbRoute = dbRouteMap.get(dbRouteKey);
            if (dbRoute == null) {
                dbRoute = DBRoute.of(dbRouteKey);
                dbRouteMap.put(dbRouteKey, dbRoute);
            }
            // A failure on one route is logged, and the loop moves on to the next route.
            try {
                cleanHistory(dbRoute);
            } catch (Exception e) {
                logger.error("清理异常,租户:" + rc.getTenantId() + " 数据中心:" + rc.getAccountId(), e);
            }
        }
    }

    /**
     * 清理历史数据
     * @param dbRoute
     */
    private void cleanHistory(DBRoute dbRoute) {
        // The route key is passed as both arguments; the resulting key ties this claim to the
        // route and the current hour.
        IdempotentProperties idemProp = getIdempotentProperties(dbRoute.getRouteKey(), dbRoute.getRouteKey());
        boolean isConcurrent = IdempotentServiceHelper.idempotent(idemProp);
        // True when the helper reports the key as already in use; in that case this call skips
        // cleaning for the route.
        if (isConcurrent) {
            return;
        }
        try {
            IdempotentStorageHelper.cleanHistory(dbRoute);
            // After a successful clean, the claim is marked completed with an empty result; if the
            // clean fails, executeException is called for the same key instead.
            IdempotentStorageHelper.executeCompleted(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey(), "");
        } catch (Exception e) {
            logger.error("清理幂等记录出现异常:" + e.getMessage(), e);
            IdempotentStorageHelper.executeException(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey());
        }
    }

}
