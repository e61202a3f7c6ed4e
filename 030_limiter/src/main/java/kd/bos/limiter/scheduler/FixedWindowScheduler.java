/*
 * Starts one background thread on the first getInstance. Every SCHEDULE_DELAY seconds, that thread
 * adds each async fixed-window limiter's local counter to its window's Redis key. The counter is
 * read and zeroed in one getAndSet, so requests counted during a flush go into the next one.
 */
package kd.bos.limiter.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.limiter.GatewayLimiter;
import kd.bos.limiter.algorithm.FixedWindowCluster;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;

/**
 * Flushes the local counts of the async fixed-window limiters into their window's Redis key.
 */
public class FixedWindowScheduler
{
    private static final Log log = LogFactory.getLog(FixedWindowScheduler.class);

    public static long SCHEDULE_DELAY = 5;

    private static class Holder
    {
        private final static FixedWindowScheduler INSTANCE = new FixedWindowScheduler();
    }

    private FixedWindowScheduler()
    {
        // Holder.INSTANCE is still null while the holder class initializes, so the first
        // construction passes and any later one throws.
        if (Holder.INSTANCE != null)
        {
            throw new IllegalStateException("Already initialized.");
        }

        final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        // A fixed delay counts from the end of each run, so a slow Redis call never makes runs
        // overlap.
        service.scheduleWithFixedDelay(() -> {
            for (FixedWindowCluster cluster : GatewayLimiter.FIXED_WINDOW_CLUSTER_MAP.values())
            {
                // Sync limiters, and counters with nothing new, are skipped without a Redis call.
                if (!cluster.getIsAsync() || cluster.tempCounter.get() <= 0)
                {
                    continue;
                }
                // The key lives one window from its first flush.
                String luaScript = "if redis.call('EXISTS', KEYS[1]) == 1 " +
                        "then redis.call('incrby', KEYS[1], ARGV[1]) " +
                        "else " +
                        "redis.call('incrby', KEYS[1], ARGV[1]) " +
                        "redis.call('expire', KEYS[1], ARGV[2]) " +
                        "end";
                try (JedisClient jedis = FixedWindowCluster.getJedisClient()) {
                    // EXPIRE takes seconds, and a window time below 1 is raised to 1 so that the
                    // key is not deleted at once.
                    jedis.eval(luaScript, 1, cluster.getAsyncKey(),
                            Long.toString(cluster.tempCounter.getAndSet(0)), Long.toString(Math.max(cluster.getWindowTime(), 1)));
                }
                catch (Exception e) {
                    // Catching each failure here keeps one failed flush from ending the task,
                    // because an exception that escapes a scheduled task cancels its later runs.
                    log.warn("limiter fixed window flush failed: " + cluster.redisKey, e);
                }
            }
        }, SCHEDULE_DELAY, SCHEDULE_DELAY, TimeUnit.SECONDS);
    }

    public static FixedWindowScheduler getInstance()
    {
        return Holder.INSTANCE;
    }
}
