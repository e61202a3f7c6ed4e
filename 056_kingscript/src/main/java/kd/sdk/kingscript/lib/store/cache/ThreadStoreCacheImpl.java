/*
 * Keeps a stack of caches per thread through a ThreadLocal, where a nested cache shares its outer
 * cache's map. close pops back to the outer cache, or clears the thread slot when no outer cache
 * remains.
 */
package kd.sdk.kingscript.lib.store.cache;

import com.oracle.truffle.js.runtime.util.LRUCache;

import java.util.Collections;
import java.util.Map;

import kd.sdk.kingscript.lib.ScriptInfo;

class ThreadStoreCacheImpl implements ThreadStoreCache {

    private static final ThreadLocal<ThreadStoreCacheImpl> th = new ThreadLocal<>();
    /**
     * Field initialisers run before the constructor body, so this captures the cache that was
     * current before this one replaces it.
     */
    private final ThreadStoreCacheImpl parent = th.get();
    private final Map<String, ScriptInfo> cache;

    static ThreadStoreCacheImpl get() {
        return th.get();
    }

    ThreadStoreCacheImpl() {
        th.set(this);
        if (parent != null) {
            cache = parent.cache;
        } else {
            // Only the outermost cache allocates the map: a synchronized LRU holding at most 1024
            // entries.
            cache = Collections.synchronizedMap(new LRUCache<>(1024));
        }
    }

    @Override
    public void close() {
        // Closing must happen in reverse order of creation, otherwise the thread points at a cache
        // that has already been closed.
        if (parent == null) {
            th.remove();
        } else {
            th.set(parent);
        }
    }

    @Override
    public ScriptInfo get(String key) {
        return cache.get(key);
    }

    @Override
    public void set(String key, ScriptInfo value) {
        cache.put(key, value);
    }
}
