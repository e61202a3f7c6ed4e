/*
 * Runs an endless loop that, every 60 seconds, renews the idempotency records tagged with this
 * JVM's RenewalInstanceUtil id. renewal walks IdempotentNamespacePool and sets a request context
 * for each tenant and account. renewalByDBRoute then renews the Redis records without a route,
 * followed by each database route through IdempotentStorageHelper, reusing cached DBRoute objects.
 * With a 60 s round and INTERVAL_TIME at 90 s, a record renewed on schedule is normally renewed
 * again before it lapses.
 */
package kd.bos.kdtx.common.idemponent.watchdog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.pojo.IdempotentNamespace;
import kd.bos.kdtx.common.idemponent.storage.IdempotentRedisStorageImpl;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.idemponent.utils.IdempotentNamespacePool;
import kd.bos.kdtx.common.idemponent.utils.RenewalInstanceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 幂等性记录续约
 * 1、定时每60秒进行续约,对该服务器下的幂等记录进行续约
 */
public class IdempotentWatchDog implements Runnable {

    private static final Log logger = LogFactory.getLog(IdempotentWatchDog.class);

    /**
     * Cache of DBRoute objects by route key, so each key is turned into a DBRoute once.
     */
    private volatile Map<String, DBRoute> dbRouteMap = new HashMap<>();

    /**
     * Milliseconds a running record stays live after its renewal time: 90 s, one and a half renewal rounds.
     */
    public static final Long INTERVAL_TIME = 90 * 1000L;
    /**
     * Seconds slept before each renewal round; the sleep comes first, so the first renewal runs 60
     * s after the thread starts.
     */
    private static int RENEWAL_TIME = 60;

    private static class IdempotentWatchDogSingle {
        private static final IdempotentWatchDog INSTANCE = new IdempotentWatchDog();
    }

    private IdempotentWatchDog() {
    }

    public static IdempotentWatchDog getInstance() {
        return IdempotentWatchDogSingle.INSTANCE;
    }

    /**
     * A single Redis storage object shared by every round for the renewal that is not tied to a
     * route.
     */
    private static final IdempotentRedisStorageImpl redisStorage = new IdempotentRedisStorageImpl();

    @Override
    public void run() {
        while (true) {
            try {
                TimeUnit.SECONDS.sleep(RENEWAL_TIME);
            } catch (InterruptedException e) {
                // An interrupted sleep is logged at info level, and the loop still runs the
                // renewal.
                logger.info("", e);
            }
            try {
                renewal();
            } catch (Exception e) {
                logger.error("续约出现异常, 请查询详细日志:", e);
            }
        }
    }

    /**
     * 续约
     */
    private void renewal() {
        Map<String, IdempotentNamespace> namespaceMap = IdempotentNamespacePool.getAll();
        for (Map.Entry<String, IdempotentNamespace> namespaceEntry : namespaceMap.entrySet()) {
            String key = namespaceEntry.getKey();
            IdempotentNamespace namespace = namespaceEntry.getValue();
            // Pool keys are tenantId#accountId, so index 0 is the tenant and index 1 is the
            // account.
            String[] tenantIdAccountId = key.split("#");
            RequestContext rc = RequestContext.create();
            rc.setTenantId(tenantIdAccountId[0]);
            rc.setAccountId(tenantIdAccountId[1]);
            // The context must be set before the routes are renewed, so the database renewals and
            // the warning log run under this tenant and account.
            RequestContext.copyAndSet(rc);
            Set<String> dbRoutes = namespace.getDbRoutes();
            renewalByDBRoute(dbRoutes);
        }
    }

    /**
     * 续约参数
     * @param dbRoutes
     */
    private void renewalByDBRoute(Set<String> dbRoutes) {
        RequestContext rc = RequestContext.get();
        // 缓存中的记录不指定库路由进行续约
        redisStorage.renewal(null, RenewalInstanceUtil.getRenewalInstance());
        for (String dbRouteKey : dbRoutes) {
            DBRoute dbRoute = dbRouteMap.get(dbRouteKey);
            if (dbRoute == null) {
                dbRoute = DBRoute.of(dbRouteKey);
                dbRouteMap.put(dbRouteKey, dbRoute);
            }
            // A failure on one route is logged as a warning, and the remaining routes are still
            // renewed.
            try {
                IdempotentStorageHelper.renewal(dbRoute, RenewalInstanceUtil.getRenewalInstance());
            } catch (Exception e) {
                logger.warn("续约异常,租户:" + rc.getTenantId() + " 数据中心:" + rc.getAccountId(), e);
            }
        }
    }
}
