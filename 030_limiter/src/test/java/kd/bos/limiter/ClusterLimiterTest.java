/*
 * Integration tests for GatewayLimiter's cluster limiters against a live Redis server: fixed
 * window, sliding window and the daily per-tenant quota, in sync and async modes. A one-time setup
 * registers the server and cuts each scheduler's delay to 1, so async counts reach Redis while
 * await is still polling. Each test calls a limiter up to its scene's limit, reads the stored
 * count back through a Jedis client where the count is async, and then expects the next call to be
 * refused. Every key carries RUN, so counts left in Redis by earlier runs never meet these.
 */
package kd.bos.limiter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.algorithm.FixedWindowCluster;
import kd.bos.limiter.algorithm.NaturalTimeCluster;
import kd.bos.limiter.algorithm.SlidingWindowCluster;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scheduler.FixedWindowScheduler;
import kd.bos.limiter.scheduler.NaturalTimeScheduler;
import kd.bos.limiter.scheduler.SlidingWindowScheduler;
import kd.bos.redis.JedisClient;

/**
 * Runs against Debian's redis-server named by REDIS_URL (host:port, system property or environment).
 */
class ClusterLimiterTest {

    /**
     * Used as the caller id and as the tenant suffix, so each JVM run counts on fresh keys and
     * every test can expect its counts to start at zero.
     */
    private static final String RUN = Long.toString(System.nanoTime());

    @BeforeAll
    static void redis() {
        // The system property wins over the environment variable; with neither, the assert fails
        // the setup and so every test in the class.
        String url = System.getProperty("REDIS_URL", System.getenv("REDIS_URL"));
        assertNotNull(url, "REDIS_URL is not set");
        // Runs in BeforeAll so the server is registered under the cache's sessionless key before
        // any limiter call of the class.
        System.setProperty(CacheConfigKeys.getSessionlessConfigKey(null), url);
        // A delay of 1 keeps each async flush well inside await's 30-second limit.
        FixedWindowScheduler.SCHEDULE_DELAY = 1;
        SlidingWindowScheduler.SCHEDULE_DELAY = 1;
        NaturalTimeScheduler.SCHEDULE_DELAY = 1;
    }

    /**
     * Passes only on a KDException with code limitOverMaxCount; a normal return, another exception
     * type or another code all fail the test.
     */
    static void assertRefused(Executable call) {
        KDException e = assertThrows(KDException.class, call);
        assertEquals(BosErrorCode.limitOverMaxCount, e.getErrorCode());
    }

    /**
     * Polls every 100 ms and fails with "timed out" after 30 s; a condition that throws ends the
     * wait at once with that exception.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    @Test
    void syncWindowsPassUpToTheLimit() {
        // Each scene allows 3 calls, and the last argument false makes the counting synchronous,
        // so the fourth call is refused at once with no await.
        Scene fixed = new Scene("fixed", "fixed", 1, TimeUnit.MINUTES, 3, false);
        Scene sliding = new Scene("sliding", "sliding", 1, TimeUnit.MINUTES, 3, false);
        // a window under one second still keeps its count (for one second)
        Scene brief = new Scene("brief", "brief", 500, TimeUnit.MILLISECONDS, 3, false);
        // Three calls per scene fill each limit exactly.
        for (int i = 0; i < 3; i++) {
            GatewayLimiter.allowFixedWindowRequest(fixed, RUN);
            GatewayLimiter.allowSlidingWindowRequest(sliding, RUN);
            GatewayLimiter.allowFixedWindowRequest(brief, RUN);
        }
        assertRefused(() -> GatewayLimiter.allowFixedWindowRequest(fixed, RUN));
        assertRefused(() -> GatewayLimiter.allowFixedWindowRequest(brief, RUN));
        assertRefused(() -> GatewayLimiter.allowSlidingWindowRequest(sliding, RUN));
    }

    @Test
    void tenantDailyQuotaIsFlushedToRedis() throws InterruptedException {
        // A per-run tenant id, so that day's Redis key starts with no count.
        String tenant = "tenant" + RUN;
        // The tenant's daily limit of 3 is read from the system property named by the prefix plus
        // the tenant id.
        System.setProperty(NaturalTimeCluster.TENANT_MAX_COUNT_PREFIX + tenant, "3");
        for (int i = 0; i < 3; i++) {
            // The tenant limiter returns a boolean instead of throwing.
            assertTrue(GatewayLimiter.allowTenantRequest(tenant));
        }
        // The per-tenant entry exists once the first call has made it; currentCounter is awaited
        // because the count reaches it and Redis asynchronously.
        NaturalTimeCluster cluster = GatewayLimiter.NATURAL_TIME_CLUSTER_MAP.get(tenant);
        await(() -> cluster.currentCounter == 3);
        try (JedisClient jedis = FixedWindowCluster.getJedisClient()) {
            // Redis holds the count as the string "3".
            assertEquals("3", jedis.get(cluster.getRedisKey()));
        }
        // The fourth call of the day returns false.
        assertFalse(GatewayLimiter.allowTenantRequest(tenant));
        // the next day's key holds no count yet: the refused tenant is let in again
        try (JedisClient jedis = FixedWindowCluster.getJedisClient()) {
            jedis.del(cluster.getRedisKey());
        }
        // await is needed because the refusal is lifted only once the limiter has read the key
        // again, not at the moment it is deleted.
        await(() -> GatewayLimiter.allowTenantRequest(tenant));
    }

    @Test
    void asyncFixedWindowOfAnyLengthLimits() throws InterruptedException {
        // A 2-day window with limit 3 and async counting; a window this long still limits.
        Scene scene = new Scene("asyncFixed", "asyncFixed", 2, TimeUnit.DAYS, 3, true);
        for (int i = 0; i < 3; i++) {
            GatewayLimiter.allowFixedWindowRequest(scene, RUN);
        }
        // Cluster entries are keyed by caller id, "_" and the scene name, e.g. RUN +
        // "_asyncFixed".
        FixedWindowCluster cluster = GatewayLimiter.FIXED_WINDOW_CLUSTER_MAP.get(RUN + "_asyncFixed");
        // The refusal below holds only after the async count of 3 has been written to the async
        // key, so it is awaited first.
        await(() -> {
            try (JedisClient jedis = FixedWindowCluster.getJedisClient()) {
                return "3".equals(jedis.get(cluster.getAsyncKey()));
            }
        });
        assertRefused(() -> GatewayLimiter.allowFixedWindowRequest(scene, RUN));
    }

    @Test
    void asyncSlidingWindowFreesAfterTheWindow() throws InterruptedException {
        // A 6-second window that allows 2 calls, counted asynchronously.
        Scene scene = new Scene("asyncSliding", "asyncSliding", 6, TimeUnit.SECONDS, 2, true);
        GatewayLimiter.allowSlidingWindowRequest(scene, RUN);
        GatewayLimiter.allowSlidingWindowRequest(scene, RUN);
        SlidingWindowCluster cluster = GatewayLimiter.SLIDING_WINDOW_CLUSTER_MAP.get(RUN + "_asyncSliding");
        await(() -> {
            try (JedisClient jedis = SlidingWindowCluster.getJedisClient()) {
                // The async sliding key is a sorted set with one entry per counted call, so zcard
                // 2 means both calls are stored.
                return jedis.zcard(cluster.getAsyncKey()) == 2;
            }
        });
        assertRefused(() -> GatewayLimiter.allowSlidingWindowRequest(scene, RUN));
        // Once 6 s have passed, the two entries leave the window and a call passes again; the
        // 30-second limit covers the window plus a flush.
        await(() -> {
            try {
                GatewayLimiter.allowSlidingWindowRequest(scene, RUN);
                return true;
            } catch (KDException e) {
                return false;
            }
        });
    }
}
