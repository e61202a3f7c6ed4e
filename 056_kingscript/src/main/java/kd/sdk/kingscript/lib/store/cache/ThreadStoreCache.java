/*
 * Gives access to a per-thread script cache: create opens one for the current thread and get
 * returns the one currently open, or null. Callers should close it to restore the previous state.
 */
package kd.sdk.kingscript.lib.store.cache;

import kd.sdk.kingscript.lib.ScriptInfo;

/**
 * 线程缓存
 */
public interface ThreadStoreCache extends AutoCloseable {
    static ThreadStoreCache create() {
        return new ThreadStoreCacheImpl();
    }

    static ThreadStoreCache get() {
        return ThreadStoreCacheImpl.get();
    }

    @Override
    void close();

    ScriptInfo get(String key);

    void set(String key, ScriptInfo value);
}
