/*
 * Holds one process-wide concurrent map from an address to its stats. getPools returns the live
 * map itself, so callers add and read entries in place.
 */
package kd.bos.eye.postfunction.es;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bulk thread-pool statistics of the Elasticsearch clusters the node writes to, by address.
 */
public class ThreadPoolBulkStats {

    private static final Map<String, ThreadPoolBulkStats> POOLS = new ConcurrentHashMap<>();

    public static Map<String, ThreadPoolBulkStats> getPools() {
        return POOLS;
    }
}
