/*
 * Checks sizes of values on their way into a Redis cache and turns strings into UTF-8 bytes for
 * sending. The static getLimiter hands out one shared limiter per region. The check methods
 * compare single values, and hash fields plus their values, against a per-value limit; collections
 * are also checked against a running total. Limits and the on/off switch are read from system
 * properties on every check, so changing them takes effect without rebuilding a limiter. Going
 * over a limit throws a KDException with BosErrorCode.redisCacheOverMaxSize.
 */
package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import redis.clients.jedis.exceptions.JedisDataException;

/**
 * 缓存值限制器，用以限制写入缓存的值大小
 */
public class CacheValueLimiter {
    /**
     * System property that turns all checks on or off; when it is absent, limiting is on.
     */
    private static final String CACHE_LIMIT_ENABLE = "redisCache.limit.enable";
    private static final String MAX_VALUE_KEY = "redisCache.limit.maxValueSize";
    /**
     * For region "session" the placeholder is replaced, giving the key
     * redisCache.session.limit.maxValueSize.
     */
    private static final String MAX_REGION_VALUE_KEY = "redisCache.{region}.limit.maxValueSize";
    private static final String MAX_COLLECTION_VALUE_KEY = "redisCache.limit.maxCollectionValueSize";
    private static final String MAX_REGION_COLLECTION_VALUE_KEY = "redisCache.{region}.limit.maxCollectionValueSize";
    private final Log log = LogFactory.getLog(CacheValueLimiter.class);
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes per value, so the collection default below is
     * 209,715,200 bytes.
     */
    private static final int DEFAULT_MAX_VALUE_SIZE = 100 * 1024 * 1024;
    private static final int DEFAULT_MAX_COLLECTION_VALUE_SIZE = 2 * DEFAULT_MAX_VALUE_SIZE;
    private static final Boolean DEFAULT_CACHE_LIMIT_ENABLE = true;
    private final String region;

    public CacheValueLimiter(String region) {
        // An empty region makes the size getters use the global property keys instead of
        // region-specific ones.
        this.region = region == null ? "" : region;
    }

    private static final Map<String, CacheValueLimiter> LIMITER_MAP = new ConcurrentHashMap<>(2);

    public static CacheValueLimiter getLimiter(String region) {
        if (region == null) {
            region = "";
        }
        // computeIfAbsent keeps one limiter per region string, and null and "" share the same
        // instance.
        return LIMITER_MAP.computeIfAbsent(region, CacheValueLimiter::new);
    }

    public byte[] encode(String string) {
        if (string == null) {
            // Rejects null before any size check, so a null value fails even when limiting is off.
            throw new JedisDataException("value sent to redis cannot be null");
        }
        return string.getBytes(StandardCharsets.UTF_8);
    }


    public byte[] checkAndEncodeStringValue(String key, String value) {
        byte[] valueBytes = encode(value);
        // The value is always encoded, but its byte length is compared to the limit only when
        // limiting is on.
        if (isEnableLimit() && valueBytes.length > getMaxValueSize()) {
            throw new KDException(BosErrorCode.redisCacheOverMaxSize, new Object[]{"the cache value of the key=>" + key + " is over the maximum value size."});
        }
        return valueBytes;
    }

    public void checkByteValue(byte[] keyBytes, byte[] valueBytes) {
        if (isEnableLimit() && valueBytes.length > getMaxValueSize()) {
            String key = new String(keyBytes, StandardCharsets.UTF_8);
            throw new KDException(BosErrorCode.redisCacheOverMaxSize, new Object[]{"the cache value of the key=>" + key + " is over the maximum value size."});
        }
    }

    /**
     * The type argument is used only in the total-size error message, not as a Redis key.
     */
    public Map<byte[], byte[]> checkAndEncodeMapValue(String type, Map<String, String> keyValuesMap) {
        Map<byte[], byte[]> byteKeyValuesMap = new HashMap<>(keyValuesMap.size());
        int totalSize = 0;
        for (Map.Entry<String, String> entry : keyValuesMap.entrySet()) {
            byte[] keyBytes = encode(entry.getKey());
            byte[] valueBytes = encode(entry.getValue());
            byteKeyValuesMap.put(keyBytes, valueBytes);
            if (isEnableLimit()) {
                // Each field plus its value must fit the single-value limit before it is added to
                // the running total.
                checkByteMapItemValue(type, keyBytes, valueBytes);
                totalSize += keyBytes.length + valueBytes.length;
                // Example with the defaults: three entries of about 80 MiB each pass one by one,
                // but the third pushes the total past 200 MiB and throws, discarding the partly
                // built map.
                if (totalSize > getMaxCollectionValueSize()) {
                    throw new KDException(BosErrorCode.redisCacheOverMaxSize, new Object[]{"the cache value of the key=>" + type + " is over the maximum value size."});
                }
            }
        }
        return byteKeyValuesMap;
    }

    /**
     * Checks the same limits as checkAndEncodeMapValue, but for maps that are already encoded, and
     * returns at once when limiting is off.
     */
    public void checkByteMapValue(byte[] keyBytes, Map<byte[], byte[]> mapValues) {
        if (!isEnableLimit()) {
            return;
        }
        int totalSize = 0;
        for (Map.Entry<byte[], byte[]> entry : mapValues.entrySet()) {
            checkByteMapItemValue(keyBytes, entry.getKey(), entry.getValue());
            totalSize += entry.getKey().length + entry.getValue().length;
            if (totalSize > getMaxCollectionValueSize()) {
                String key = new String(keyBytes, StandardCharsets.UTF_8);
                throw new KDException(BosErrorCode.redisCacheOverMaxSize, new Object[]{"the cache value of the key=>" + key + " is over the maximum value size."});
            }
        }
    }

    /**
     * Every element is checked against the single-value limit under a key like name[2], and the
     * byte sum of all elements is checked against the collection limit.
     */
    public byte[][] checkAndEncodeListValue(String key, String[] strings) {
        byte[][] byteStrings = new byte[strings.length][];
        int totalSize = 0;
        for (int i = 0; i < strings.length; i++) {
            // list record key is xxx:xxx[1]
            byteStrings[i] = checkAndEncodeStringValue(key + "[" + i + "]", strings[i]);
            if (isEnableLimit()) {
                totalSize += byteStrings[i].length;
                if (totalSize > getMaxCollectionValueSize()) {
                    throw new KDException(BosErrorCode.redisCacheOverMaxSize, new Object[]{"the cache value of the key=>" + key + " is over the maximum value size."});
                }
            }
        }
        return byteStrings;
    }

    /**
     * The key bytes are decoded only to build the error message, and the field's length counts
     * toward the limit along with the value's.
     */
    public void checkByteMapItemValue(byte[] keyBytes, byte[] fieldBytes, byte[] value) {
        if (!isEnableLimit()) {
            return;
        }
        int valueByteSize = fieldBytes.length + value.length;
        if (valueByteSize > getMaxValueSize()) {
            String keyString = new String(keyBytes, StandardCharsets.UTF_8);
            String fieldString = new String(fieldBytes, StandardCharsets.UTF_8);
            throw new KDException(BosErrorCode.redisCacheOverMaxSize, new Object[]{"the cache value of the key=>" + keyString + ",field=>" + fieldString + " is over the maximum value size."});
        }
    }

    /**
     * Same check as the byte-key overload, used when the Redis key is still a String.
     */
    public void checkByteMapItemValue(String key, byte[] fieldBytes, byte[] value) {
        if (!isEnableLimit()) {
            return;
        }
        int valueByteSize = fieldBytes.length + value.length;
        if (valueByteSize > getMaxValueSize()) {
            String fieldString = new String(fieldBytes, StandardCharsets.UTF_8);
            throw new KDException(BosErrorCode.redisCacheOverMaxSize, new Object[]{"the cache value of the key=>" + key + ",field=>" + fieldString + " is over the maximum value size."});
        }
    }


    private int getMaxValueSize() {
        if (StringUtils.isEmpty(region)) {
            return getIntegerProperty(MAX_VALUE_KEY, DEFAULT_MAX_VALUE_SIZE);
        }
        // The region is copied into the property name, so each region can have its own limit, with
        // the shared default as fallback.
        String regionMaxValueSizeKey = MAX_REGION_VALUE_KEY.replace("{region}", region);
        return getIntegerProperty(regionMaxValueSizeKey, DEFAULT_MAX_VALUE_SIZE);
    }


    private int getMaxCollectionValueSize() {
        if (StringUtils.isEmpty(region)) {
            return getIntegerProperty(MAX_COLLECTION_VALUE_KEY, DEFAULT_MAX_COLLECTION_VALUE_SIZE);
        }
        String regionMaxValueSizeKey = MAX_REGION_COLLECTION_VALUE_KEY.replace("{region}", region);
        return getIntegerProperty(regionMaxValueSizeKey, DEFAULT_MAX_COLLECTION_VALUE_SIZE);
    }

    /**
     * A missing property gives the default, and a value that is not an integer is logged and also
     * gives the default.
     */
    private int getIntegerProperty(String key, int defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException("the key of property can not be null.");
        }
        String value = System.getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                log.error("the value of the key=>" + key + " is illegal integer: " + value);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private boolean isEnableLimit() {
        // Only the text "true", in any case, turns limiting on once the property is set; any other
        // value turns it off.
        String value = System.getProperty(CACHE_LIMIT_ENABLE, DEFAULT_CACHE_LIMIT_ENABLE.toString());
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            log.error("the value of the key[" + CACHE_LIMIT_ENABLE + "] is illegal boolean: " + value);
            return DEFAULT_CACHE_LIMIT_ENABLE;
        }
    }


}
