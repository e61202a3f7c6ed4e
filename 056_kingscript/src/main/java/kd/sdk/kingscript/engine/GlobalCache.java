/*
 * Holds four process-wide caches in one eagerly created singleton; callers read and write the
 * returned maps directly. Three are unbounded concurrent maps, while the transpiler cache is
 * bounded and evicts the least recently used entry.
 */
package kd.sdk.kingscript.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.transpiler.TransResult;

/**
 * 进程内全局缓存: 已加载的脚本、package.json、ES 模块最近版本路径和转译结果
 */
public final class GlobalCache {

    /**
     * Upper bound on the number of transpiler cache entries.
     */
    private static final int TRANSPILER_CACHE_SIZE = 2048;
    private static final GlobalCache instance = new GlobalCache();

    public static GlobalCache get() {
        return instance;
    }

    private final Map<String, ByteSeekableByteChannel> libFileSystemCache = new ConcurrentHashMap<>();
    private final Map<String, ScriptInfo> storeFileCache = new ConcurrentHashMap<>();
    private final Map<String, String> esModuleLastVersionedPathMap = new ConcurrentHashMap<>();
    /**
     * Access order (the third constructor argument) moves an entry to the end on every get, so
     * removeEldestEntry drops the least recently used one: the 2049th distinct put evicts the
     * entry left untouched longest. Because a get changes the order, all access goes through the
     * synchronized wrapper, and iterating it needs a lock on the map.
     */
    private final Map<String, TransResult> transpilerCache = Collections.synchronizedMap(
            new LinkedHashMap<String, TransResult>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, TransResult> eldest) {
                    return size() > TRANSPILER_CACHE_SIZE;
                }
            });

    public Map<String, ByteSeekableByteChannel> getLibFileSystemCache() {
        return libFileSystemCache;
    }

    public Map<String, ScriptInfo> getStoreFileCache() {
        return storeFileCache;
    }

    public Map<String, String> getESModuleLastVersionedPathMap() {
        return esModuleLastVersionedPathMap;
    }

    public Map<String, TransResult> getTranspilerCache() {
        return transpilerCache;
    }

    /**
     * Logs only the sizes.
     */
    public void log() {
        Logs.getLogger().info("GlobalCache: {libFileSystem:" + libFileSystemCache.size() + ", storeFile:" + storeFileCache.size()
                + ", esModuleVersionedPath:" + esModuleLastVersionedPathMap.size() + ", transpiler:" + transpilerCache.size() + "}");
    }
}
