/*
 * Enforces a per-thread budget on Redis cache access by counting operations and bytes in
 * ThreadTruck slots. It throws KDException once a configured maximum is reached. init() seeds both
 * counters only when limiting is enabled, and the check methods act only while those slots exist,
 * so a thread that never called init is not limited. end() logs a warning when a final total lands
 * in the warning band just below its maximum. Limits are read from system properties on every
 * call.
 */
package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.StringUtils;

public class CacheLimiter {
  private static final Log log = LogFactory.getLog(CacheLimiter.class);
  private static final String CACHE_ACCESS_COUNT = "CACHE_ACCESS_COUNT";
  private static final String CACHE_ACCESS_SIZE = "CACHE_ACCESS_SIZE";

  public static void checkCount() {
    if (!CacheLimiterConfig.isLimit()) {
      return;
    }
    Object count = ThreadTruck.get(CACHE_ACCESS_COUNT);
    if (count == null) {
      return;
    }

    // The check comes before the increment; with a maximum of 100000, a call seeing 99999 passes
    // and stores 100000, and the next call throws.
    int accessCount = (int) count;
    if (accessCount >= getMaxCount()) {
      throw new KDException(BosErrorCode.redisCacheOverMaxCount,
          new Object[] { "Operate was terminated by Cache Limiter. maxCount: " + getMaxCount() });
    }

    accessCount++;
    ThreadTruck.put(CACHE_ACCESS_COUNT, accessCount);
  }

  public static void checkCountTotalSize(byte[] value) {
    if (value == null) {
      return;
    }

    Object size = ThreadTruck.get(CACHE_ACCESS_SIZE);
    if (size == null) {
      return;
    }
    // Each sized write also counts as one access.
    checkCount();

    long totalSize = (long) size;
    totalSize += value.length;
    // The size includes this value but is stored only after passing; for example, 1073741000
    // stored plus 824 bytes reaches the default 1073741824 and throws, leaving 1073741000
    // recorded.
    if (totalSize >= getMaxTotalSize()) {
      throw new KDException(BosErrorCode.redisCacheOverMaxTotalSize,
          new Object[] { "Operate was terminated by Cache Limiter. maxTotalSize: " + getMaxTotalSize() });
    }

    ThreadTruck.put(CACHE_ACCESS_SIZE, totalSize);
  }

  static void checkCountTotalSize(String value) {
    // An empty string is skipped entirely, so it is not counted as an access either.
    if (StringUtils.isEmpty(value)) {
      return;
    }
    checkCountTotalSize(value.getBytes(StandardCharsets.UTF_8));
  }

  static void checkCountTotalSize(String[] value) {
    if (value == null) {
      return;
    }
    // Elements are concatenated and encoded with the platform default charset; a null element
    // appends "null", and an empty array still counts one access.
    StringBuilder sb = new StringBuilder();
    for (String str : value) {
      sb.append(str);
    }
    checkCountTotalSize(sb.toString().getBytes());
  }

  static void checkCountTotalSize(Map<String, String> keyValues) {
    if (keyValues == null || keyValues.size() == 0) {
      return;
    }

    Object size = ThreadTruck.get(CACHE_ACCESS_SIZE);
    if (size == null) {
      return;
    }
    checkCount();

    long totalSize = (long) size;
    for (Map.Entry<String, String> entry : keyValues.entrySet()) {
      // Keys and values both add to the total, while the whole map counts as a single access.
      totalSize += getLength(entry.getKey()) + getLength(entry.getValue());
    }

    if (totalSize >= getMaxTotalSize()) {
      throw new KDException(BosErrorCode.redisCacheOverMaxTotalSize,
          new Object[] { "Operate was terminated by Cache Limiter. maxTotalSize: " + getMaxTotalSize() });
    }
    ThreadTruck.put(CACHE_ACCESS_SIZE, totalSize);
  }

  static void checkCountTotalByteSize(Map<byte[], byte[]> mapValues) {
    if (mapValues == null || mapValues.size() == 0) {
      return;
    }

    Object size = ThreadTruck.get(CACHE_ACCESS_SIZE);
    if (size == null) {
      return;
    }
    checkCount();

    long totalSize = (long) size;
    for (Map.Entry<byte[], byte[]> entry : mapValues.entrySet()) {
      // Same accounting as the String map, using raw byte lengths, with null keys or values
      // counted as zero.
      totalSize += getLength(entry.getKey()) + getLength(entry.getValue());
    }

    if (totalSize >= getMaxTotalSize()) {
      throw new KDException(BosErrorCode.redisCacheOverMaxTotalSize,
          new Object[] { "Operate was terminated by Cache Limiter. maxTotalSize: " + getMaxTotalSize() });
    }
    ThreadTruck.put(CACHE_ACCESS_SIZE, totalSize);
  }

  public static void init() {
    if (!CacheLimiterConfig.isLimit()) {
      return;
    }

    Object count = ThreadTruck.get(CACHE_ACCESS_COUNT);
    Object size = ThreadTruck.get(CACHE_ACCESS_SIZE);

    // Existing values are kept, so a repeated init() on the same thread does not reset the
    // counters.
    if (count == null) {
      ThreadTruck.put(CACHE_ACCESS_COUNT, 0);
    }
    if (size == null) {
      ThreadTruck.put(CACHE_ACCESS_SIZE, 0L);
    }
  }

  public static void end() {
    if (!CacheLimiterConfig.isLimit()) {
      return;
    }

    Object count = ThreadTruck.get(CACHE_ACCESS_COUNT);
    if (count != null) {
      int accessCount = (int) count;
      // Only the band from the warning level up to the maximum logs; reaching the maximum has
      // already thrown.
      if (accessCount < getMaxCount() && accessCount >= getWarnCount()) {
        log.warn("Redis access count exceeds the warning threshold. access count: " + accessCount + ", warning threshold: "
            + getWarnCount());
      }
    }

    Object size = ThreadTruck.get(CACHE_ACCESS_SIZE);
    if (size != null) {
      long totalSize = (long) size;
      if (totalSize < getMaxTotalSize() && totalSize >= getWarnTotalSize()) {
        log.warn("Total size write into Redis exceeds the warning threshold. total size: " + totalSize
            + ", warning threshold: " + getWarnTotalSize() + " (Byte)");
      }
    }
  }

  private static int getLength(String str) {
    return StringUtils.isEmpty(str) ? 0 : str.getBytes(StandardCharsets.UTF_8).length;
  }

  private static int getLength(byte[] bytes) {
    return bytes == null ? 0 : bytes.length;
  }

  private static int getMaxCount() {
    // Integer.getInteger returns the default 100000 when the property is missing or not a number.
    return Integer.getInteger("redisCache.limit.maxCount", 100000);
  }

  private static long getMaxTotalSize() {
    // The default is 1024 * 1024 * 1024 bytes.
    return Long.getLong("redisCache.limit.totalSize", 1073741824L);
  }

  private static int getWarnCount() {
    int threshold = thresholdRestrict(Integer.getInteger("redisCache.limit.warn.threshold", 80));
    try {
      // With the default threshold of 80: 100000 * 80 / 100 = 80000.
      return getMaxCount() * threshold / 100;
    } catch (Exception e) {
      log.error("get warn count error.", e);
      return getMaxCount();
    }
  }

  private static long getWarnTotalSize() {
    int threshold = thresholdRestrict(Integer.getInteger("redisCache.limit.warn.threshold", 80));
    try {
      // With the defaults: 1073741824 * 80 / 100 = 858993459 bytes.
      return getMaxTotalSize() * threshold / 100L;
    } catch (Exception e) {
      log.error("get warn total size error.", e);
      return getMaxTotalSize();
    }
  }

  private static int thresholdRestrict(int threshold) {
    // A threshold outside 50 to 100 becomes 100, which makes the warning level equal to the
    // maximum so that end() never warns.
    if (threshold < 50 || threshold > 100) {
      threshold = 100;
    }
    return threshold;
  }
}
