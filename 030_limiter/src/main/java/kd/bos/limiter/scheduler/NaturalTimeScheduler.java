/*
 * Runs one background thread that, five seconds after each pass ends, pushes every natural-time
 * cluster's locally gathered count into Redis and reads the shared total back into that cluster. A
 * Lua script adds the pending count atomically and sets the key's expiry only when it creates the
 * key, so later increments never extend its lifetime. The singleton is built, and the schedule
 * started, on the first getInstance call.
 */
package kd.bos.limiter.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.limiter.GatewayLimiter;
import kd.bos.limiter.algorithm.NaturalTimeCluster;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

/**
 * @description 计数至redis
 */
public class NaturalTimeScheduler
{
    /**
     * Expiry in seconds, passed to the script as ARGV[2]; 129600 seconds is 36 hours.
     */
    public static final String EXPIRE = "129600";

    public static final String LOOP_DELAY_KEY = "limiter.apiGateway.schedule.loopDelay";

    public static final int DEFAULT_LOOP_DELAY = 10;


    /**
     * Used as both the initial delay and the fixed delay, in seconds.
     */
    public static long SCHEDULE_DELAY = 5;
    /**
     * 单例，用于定时线程计数
     */
    private static class Holder
    {
        private final static NaturalTimeScheduler INSTANCE = new NaturalTimeScheduler();
    }

    private NaturalTimeScheduler()
    {
        // While Holder is still initializing, INSTANCE is null and this check passes; a later
        // reflective construction finds it set and throws.
        if (Holder.INSTANCE != null)
        {
            throw new IllegalStateException("Already initialized.");
        }

        final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        // With a fixed delay, a slow pass (many clusters, each followed by a sleep) pushes back
        // the next run rather than overlapping it.
        service.scheduleWithFixedDelay(() -> {
            for (NaturalTimeCluster naturalTimeCluster : GatewayLimiter.NATURAL_TIME_CLUSTER_MAP.values())
            {
                try
                {
                    // A tenant with a count is read again without new calls too: once refused it
                    // makes none, and the next day's key starts from zero.
                    if (naturalTimeCluster.tempCounter.get() > 0 || naturalTimeCluster.currentCounter > 0)
                    {
                        // A Redis URL specific to rate_limiter wins; without one, the sessionless
                        // default URL is used.
                        String configKey = CacheConfigKeys.getSessionlessConfigKey("rate_limiter");
                        String url = System.getProperty(configKey);
                        if (url == null) {
                            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
                            url = System.getProperty(configKey);
                        }

                        String luaScript = "if redis.call('EXISTS', KEYS[1]) == 1 " +
                                "then redis.call('incrby', KEYS[1], ARGV[1]) " +
                                "else " +
                                "redis.call('incrby', KEYS[1], ARGV[1]) " +
                                "redis.call('expire', KEYS[1], ARGV[2]) " +
                                "end";

                        try (JedisClient jedis = RedisFactory.getJedisClient(url)) {
                            // getAndSet(0) drains the pending count in one step, so increments
                            // made during the flush wait for the next pass.
                            jedis.eval(luaScript,
                                    1,
                                    naturalTimeCluster.getRedisKey(),
                                    Long.toString(naturalTimeCluster.tempCounter.getAndSet(0)),
                                    EXPIRE);

                            // Reading after the increment gives the total from all nodes; a
                            // missing or empty value counts as 0.
                            String ret = jedis.get(naturalTimeCluster.getRedisKey());
                            if (StringUtils.isEmpty(ret))
                            {
                                ret = "0";
                            }
                            naturalTimeCluster.currentCounter = Integer.parseInt(ret);
                        }

                        // delay another loop
                        try
                        {
                            // Pause in milliseconds between flushed clusters (default 10);
                            // clusters without a count skip it.
                            TimeUnit.MILLISECONDS.sleep(getLoopDelay());
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }, SCHEDULE_DELAY, TimeUnit.SECONDS.toSeconds(SCHEDULE_DELAY), TimeUnit.SECONDS);
    }

    public static NaturalTimeScheduler getInstance()
    {
        return Holder.INSTANCE;
    }

    private int getLoopDelay(){
        // Read on every call, so a changed property applies to the next cluster; a missing or
        // non-integer value yields 10.
        return Integer.getInteger(LOOP_DELAY_KEY, DEFAULT_LOOP_DELAY);
    }
}
