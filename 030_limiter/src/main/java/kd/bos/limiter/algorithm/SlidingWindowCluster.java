/*
 * Applies a per-account, per-scene sliding-window limit shared through a Redis sorted set whose
 * scores are request times in milliseconds. In synchronous mode, an atomic Lua script trims
 * expired members, counts the rest and adds the request only when it is under maxCount, so a
 * refused request leaves no entry. In asynchronous mode, allowRequest only counts the members of a
 * separate key ending in _ASYNC without trimming it. It throws once that count reaches maxCount
 * and otherwise increments tempCounter locally.
 */
package kd.bos.limiter.algorithm;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scheduler.SlidingWindowScheduler;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class SlidingWindowCluster {

    private final Scene scene;
    private final long windowTime;

    public static final String REDIS_KEY_PREFIX = "LIMITER_SLIDING_WINDOW_";
    public final String redisKey;

    public AtomicLong tempCounter = new AtomicLong(0);

    public SlidingWindowCluster(Scene scene, String accountId) {
        this.scene = scene;
        this.redisKey = REDIS_KEY_PREFIX + accountId + "_" + scene.getCode();
        // Window length in milliseconds, whereas the fixed-window cluster works in seconds.
        this.windowTime = TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
    }

    public void allowRequest() {
        if (scene.isAsync()) {
            // 异步模式：读取redis中的请求数，本地累加后由调度器处理
            try (JedisClient jedis = getJedisClient()) {
                // No expired members are removed here, so this count includes every member stored
                // under the async key.
                long count = jedis.zcard(getAsyncKey());
                if (count >= scene.getMaxCount()) {
                    throw new KDException(BosErrorCode.limitOverMaxCount,
                        "Operate was terminated by Limiter. " + "code: " + scene.getName()
                            + " maxCount: " + scene.getMaxCount());
                }
                SlidingWindowScheduler.getInstance();
                tempCounter.incrementAndGet();
            }
        } else {
            // Atomically drops entries with score up to now minus window, then adds this request
            // if still under the limit. Example: window 60000 and now 100000 remove scores up to
            // 40000. The member is the time plus a unique id, so requests in one millisecond all count.
            String luaScript = "redis.call('zremrangebyscore', KEYS[1], 0, ARGV[2]) " + "local num = redis.call('zcard', KEYS[1]) "
                + "if num < tonumber(ARGV[3]) then " + "redis.call('zadd', KEYS[1], ARGV[1], ARGV[4]) "
                + "return 1 " + "else " + "return 0 " + "end";
            long now = Instant.now().toEpochMilli();
            String timestamp = Long.toString(now);
            String start = Long.toString(now - this.windowTime);
            String limit = Long.toString(scene.getMaxCount());
            long ret;
            try (JedisClient jedis = getJedisClient()) {
                // The arguments map to ARGV[1] as the score, ARGV[2] as the trim cutoff, ARGV[3]
                // as the limit and ARGV[4] as the member; zremrangebyscore is inclusive, so a
                // member exactly one window old is removed.
                ret = ((Long)jedis.eval(luaScript, 1, this.redisKey, timestamp, start, limit, timestamp + "_" + UUID.randomUUID()));
            }
            // A result of 0 means the set already held maxCount members within the window, and the
            // request was not added.
            if (ret == 0) {
                throw new KDException(BosErrorCode.limitOverMaxCount,
                    "Operate was terminated by Limiter. " + "code: " + scene.getName() + " maxCount: " + scene
                        .getMaxCount());
            }
        }
    }

    public static JedisClient getJedisClient() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey("rate_limiter");
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return RedisFactory.getJedisClient(url);
    }

    public boolean getIsAsync(){
        return this.scene.isAsync();
    }

    public String getAsyncKey(){
        // The suffix is fixed, so unlike the fixed-window async key this key does not change over
        // time.
        return redisKey + "_ASYNC";
    }

    public long getWindowTime(){
        return this.windowTime;
    }

    public long getMaxCount(){
        return this.scene.getMaxCount();
    }

}
