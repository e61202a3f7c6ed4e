/*
 * Keeps three session counters in one volatile array that the registered gauges read whenever the
 * metric system samples them. A single daemon thread runs collect, which adds up each account's
 * web and mobile counters from the distributed cache and then publishes a new array in one write.
 * start must run once before any gauge exists; collect is package-visible and can be called on its
 * own.
 */
package kd.bos.eye.api.dashboard.metrics.query.sessions;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;

/**
 * Samples the online session counts (web, mobile, total over all accounts of the environment)
 * every minute and offers them as the gauges onlineSession.{total,web,mobile} of the metric
 * system, so the metric reporters keep their history.
 */
public class OnlineSessionCollector {

    private static final Log log = LogFactory.getLog(OnlineSessionCollector.class);

    /**
     * Guards start so gauges and the thread are set up once per JVM.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /** total, web, mobile */
    private static volatile int[] counts = new int[3];

    public static void start() {
        // A later call sees true and returns, so no second thread or duplicate gauge registration
        // happens.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        // The suppliers read counts at sampling time, so they follow each new array without being
        // registered again.
        MetricSystem.<Integer>gauger("onlineSession.total").setValueSupplier(() -> counts[0]);
        MetricSystem.<Integer>gauger("onlineSession.web").setValueSupplier(() -> counts[1]);
        MetricSystem.<Integer>gauger("onlineSession.mobile").setValueSupplier(() -> counts[2]);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "eye-online-session-collector");
            // A daemon thread, so this collector does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // The first run starts at once. With a fixed delay, each next run starts 60 seconds after
        // the previous one ends, so a slow pass delays later ones instead of overlapping them.
        executor.scheduleWithFixedDelay(OnlineSessionCollector::collect, 0, 60, TimeUnit.SECONDS);
    }

    static void collect() {
        try {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
            List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            int web = 0;
            int mobile = 0;
            for (Account account : accounts) {
                // Each account has its own counters in the cache, keyed as the prefix, "_" and the
                // account id.
                web += toInt(cache.get(OnlineSessionMetricsHandler.ONLINE_NUM_WEB + "_" + account.getAccountId()));
                mobile += toInt(cache.get(OnlineSessionMetricsHandler.ONLINE_NUM_MOBILE + "_" + account.getAccountId()));
            }
            // Web 3 and mobile 2 publish {5, 3, 2}. A single volatile write keeps the total
            // consistent with its parts.
            counts = new int[]{web + mobile, web, mobile};
        } catch (Throwable e) {
            log.warn("online session collect error: " + e.getMessage());
        }
    }

    private static int toInt(Object value) {
        // A missing entry or the text "null" counts as 0.
        if (value == null || "null".equals(value)) {
            return 0;
        }
        try {
            // "12" gives 12, while text that is not an integer, such as "1.5", falls through to 0
            // instead of failing the whole pass.
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
