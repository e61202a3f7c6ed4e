/*
 * Starts one background thread on the first getInstance. Every SCHEDULE_DELAY seconds, that thread
 * writes each async sliding-window limiter's local count into its Redis sorted set, one member per
 * request, scored by the flush time. It also trims members older than the window. The counter is
 * read and zeroed in one getAndSet.
 */
package kd.bos.limiter.scheduler;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.limiter.GatewayLimiter;
import kd.bos.limiter.algorithm.SlidingWindowCluster;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;

/**
 * Flushes the local counts of the async sliding-window limiters into their _ASYNC sorted set,
 * one member per request, and drops the members older than the window.
 */
public class SlidingWindowScheduler
{
    private static final Log log = LogFactory.getLog(SlidingWindowScheduler.class);

    public static long SCHEDULE_DELAY = 5;

    private static class Holder
    {
        private final static SlidingWindowScheduler INSTANCE = new SlidingWindowScheduler();
    }

    private SlidingWindowScheduler()
    {
        // Holder.INSTANCE is still null during the holder's initialization, so only the first
        // construction passes.
        if (Holder.INSTANCE != null)
        {
            throw new IllegalStateException("Already initialized.");
        }

        final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        service.scheduleWithFixedDelay(() -> {
            for (SlidingWindowCluster cluster : GatewayLimiter.SLIDING_WINDOW_CLUSTER_MAP.values())
            {
                // Unlike the fixed-window flush, a zero count is not skipped: the script still
                // trims old members and renews the key's expiry.
                if (!cluster.getIsAsync())
                {
                    continue;
                }
                // Members are unique per node and flush, so requests in the same millisecond all count.
                String luaScript = "redis.call('zremrangebyscore', KEYS[1], 0, ARGV[2]) " +
                        "for i = 1, tonumber(ARGV[3]) do " +
                        "redis.call('zadd', KEYS[1], ARGV[1], ARGV[4] .. '_' .. i) " +
                        "end " +
                        "redis.call('pexpire', KEYS[1], ARGV[5])";
                // One timestamp serves as both the members' score and the base of the cutoff, so
                // the two agree within a flush.
                long now = System.currentTimeMillis();
                try (JedisClient jedis = SlidingWindowCluster.getJedisClient()) {
                    // The ARGV values are, in order, the score, the cutoff, the count, the member
                    // prefix and the PEXPIRE time, with windowTime read as milliseconds. For
                    // example, a window of 60000, a now of 1000000 and a count of 3 remove the
                    // members scored up to 940000 and add prefix_1, prefix_2 and prefix_3, all
                    // scored 1000000.
                    jedis.eval(luaScript, 1, cluster.getAsyncKey(), Long.toString(now),
                            Long.toString(now - cluster.getWindowTime()), Long.toString(cluster.tempCounter.getAndSet(0)),
                            now + "_" + UUID.randomUUID(), Long.toString(cluster.getWindowTime()));
                }
                catch (Exception e) {
                    log.warn("limiter sliding window flush failed: " + cluster.redisKey, e);
                }
            }
        }, SCHEDULE_DELAY, SCHEDULE_DELAY, TimeUnit.SECONDS);
    }

    public static SlidingWindowScheduler getInstance()
    {
        return Holder.INSTANCE;
    }
}
