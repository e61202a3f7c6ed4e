/*
 * Hands out one latch per entity key and current account, built lazily and cached in a static map
 * for the life of the JVM.
 */
package kd.bos.dts.latch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class BatchLatchFactory {
    private static Map<String, BatchLatch> latches = new ConcurrentHashMap<>();
    public static BatchLatch get(String entityKey) {
        String key = genKey(entityKey);
        return latches.computeIfAbsent(key, k -> new BatchLatchRedisImpl(k));
    }
    
    private static String genKey(String entityKey) {
        // Plain concatenation: entity key "x" with account "7" gives "x7".
        return entityKey + RequestContext.get().getAccountId();
    }
}
