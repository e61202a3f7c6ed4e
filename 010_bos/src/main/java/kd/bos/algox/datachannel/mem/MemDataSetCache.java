/*
 * Holds memory channel data in a process-wide cache keyed by channel id, where entries expire a
 * set number of minutes after they are written. Entries dropped by expiry are closed by the
 * removal listener. Entries taken out through remove, or through get with remove set, come back
 * unclosed and become the caller's to close.
 */
package kd.bos.algox.datachannel.mem;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MemDataSetCache  {
    private static Logger log = Logger.getLogger(MemDataSetCache.class);
    /**
     * The timeout in minutes comes from the system property algox.input.dataSetInputCache.timeout,
     * is 10 when that is unset, and is read once at class load.
     */
    private static Cache<String, AutoCloseable> dataSetCache = CacheBuilder.newBuilder()
            .expireAfterWrite(Long.parseLong(System.getProperty("algox.input.dataSetInputCache.timeout", "10")), TimeUnit.MINUTES)
            .removalListener(new RemovalListener<String, AutoCloseable>() {
                @Override
                public void onRemoval(RemovalNotification<String, AutoCloseable> notification) {
                    // wasEvicted is false for explicit removals and replacements, so only expired
                    // entries are closed here; a failure to close is logged, not rethrown.
                    if (notification.wasEvicted()) {
                        try {
                            notification.getValue().close();
                        } catch (Throwable t) {
                            log.error(t.getMessage(), t);
                        }
                    }
                }
            })
            .build();
    
    /**
     * A live view of the Guava cache, so puts and removes through it act on the cache and its
     * expiry.
     */
    private static ConcurrentMap<String, AutoCloseable> cache = dataSetCache.asMap();

    public static <T> T remove(String cacheId) {
        return (T)cache.remove(cacheId);
    }
    
    public static void put(String cacheId, AutoCloseable store) {
        cache.put(cacheId, store);
    }

    public static <T> T get(String cacheId, boolean remove) {
        if (remove) {
            return (T)cache.remove(cacheId);
        }
        return (T)cache.get(cacheId);
    }
}
