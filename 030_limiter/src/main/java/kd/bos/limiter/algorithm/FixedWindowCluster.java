/*
 * Enforces a per-account, per-scene request limit that is shared across processes through Redis,
 * with windows measured in whole seconds. In synchronous mode, allowRequest runs an atomic Lua
 * script that increments a key and gives it a time to live on first use, and it throws a
 * KDException once the window's count passes maxCount. In asynchronous mode, it only reads a
 * window-stamped key from Redis and rejects when that stored value has reached maxCount; otherwise
 * it adds to the local tempCounter, and nothing in this class writes that key. getKeySuffix
 * chooses the window stamp and, for minute, hour or day windows, records the matching unit in
 * AsyncWindowTime.
 */
package kd.bos.limiter.algorithm;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scheduler.FixedWindowScheduler;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class FixedWindowCluster {

    private final Scene scene;
    /**
     * Window length in seconds, converted once from the scene's unit; for example, 2 minutes gives
     * 120, and anything under a second truncates to 0.
     */
    private final long windowTime;

    public static final String REDIS_KEY_PREFIX = "LIMITER_FIXED_WINDOW_";
    public final String redisKey;

    /**
     * Counts requests accepted in asynchronous mode; the limit check reads only the Redis value,
     * so this count has no effect on admission.
     */
    public AtomicLong tempCounter = new AtomicLong(0);

    /**
     * Stays null until getKeySuffix sees a window of 60, 3600 or 86400 seconds, and any other
     * length leaves it unchanged.
     */
    public TimeUnit AsyncWindowTime;

    public FixedWindowCluster(Scene scene, String accountId) {
        this.scene = scene;
        // The key is the prefix, the account, an underscore and the scene code; for example,
        // account a1 and code s1 give LIMITER_FIXED_WINDOW_a1_s1.
        this.redisKey = REDIS_KEY_PREFIX + accountId + "_" + scene.getCode();
        this.windowTime = TimeUnit.SECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
    }

    public void allowRequest() {
        if (scene.isAsync()) {
            // 异步模式：读取redis中的计数，本地累加后由调度器处理
            String keySuffix = getKeySuffix();
            if (keySuffix == null) {
                return;
            }
            try (JedisClient jedis = getJedisClient()) {
                // getAsyncKey calls getKeySuffix again, so the key reflects the clock at this
                // moment.
                String counter = jedis.get(getAsyncKey());
                if (counter != null && Long.parseLong(counter) >= scene.getMaxCount()) {
                    throw new KDException(BosErrorCode.limitOverMaxCount,
                        "Operate was terminated by Limiter. " + "code: " + scene.getName() + " maxCount: " + counter);
                }
                FixedWindowScheduler.getInstance();
                tempCounter.incrementAndGet();
            }
        } else {
            String luaScript =
                "local current current = redis.call('incrby',KEYS[1],ARGV[1]) " + "if tonumber(current) == 1 then "
                    + "redis.call('expire',KEYS[1],ARGV[2]) " + "end " + "return current";
            String increment = "1";
            long current;
            try (JedisClient jedis = getJedisClient()) {
                // The arguments are the increment and the expiry in seconds, floored at 1 so that
                // a sub-second window still gets an expiry; the key then lives one window from its
                // first request, for example 60 seconds for a one-minute window.
                current = ((Long)jedis.eval(luaScript, 1, this.redisKey, increment, Long.toString(Math.max(this.windowTime, 1))));
            }
            // Rejected requests have already been counted. With maxCount 100, the 101st request in
            // a window is refused.
            if (current > scene.getMaxCount()) {
                throw new KDException(BosErrorCode.limitOverMaxCount,
                    "Operate was terminated by Limiter. " + "code: " + scene.getName() + " maxCount: " + current);
            }
        }
    }

    public static JedisClient getJedisClient() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey("rate_limiter");
        String url = System.getProperty(configKey);
        // Falls back to the default sessionless Redis setting when no limiter-specific system
        // property is set.
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return RedisFactory.getJedisClient(url);
    }

    private String getKeySuffix() {
        LocalDateTime now = LocalDateTime.now();
        // The int cast matches only these exact lengths, so a 120 second window goes to the
        // default branch.
        switch ((int)windowTime) {
            case 60:
                AsyncWindowTime =TimeUnit.MINUTES;
                // Calendar stamps use the local clock, so windows line up with clock minutes,
                // hours and days rather than with the first request.
                return now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
            case 3600:
                AsyncWindowTime =TimeUnit.HOURS;
                return now.format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
            case 86400:
                AsyncWindowTime =TimeUnit.DAYS;
                return now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // For example, a 300 second window at epoch second 1000000 yields 3333, and that stamp
            // holds until second 1000200.
            default:
                // Other windows are numbered from the epoch.
                return Long.toString(System.currentTimeMillis() / 1000 / Math.max(windowTime, 1));
        }
    }

    public long getWindowTime() {
        return windowTime;
    }

    public String getAsyncKey() {
        return redisKey + "_" + getKeySuffix();
    }

    public boolean getIsAsync(){
        return scene.isAsync();
    }
}
