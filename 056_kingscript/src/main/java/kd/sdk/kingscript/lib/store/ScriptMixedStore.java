/*
 * Wraps any ScriptStore and, when that store is not file-based, first looks for each script on the
 * local file system before asking the wrapped store. Lookups and loads are memoised in the current
 * thread's ThreadStoreCache if one is open. package.json files are also kept in a process-wide
 * GlobalCache map. setLibFileSystem must be called before listModuleTypes, so that the inner file
 * store can resolve modules.
 */
package kd.sdk.kingscript.lib.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.store.cache.ThreadStoreCache;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.util.Tuple;

import org.slf4j.Logger;

public final class ScriptMixedStore implements ScriptStore {

    public static ScriptMixedStore wrap(ScriptStore store) {
        return new ScriptMixedStore(store);
    }

    private static final Logger logger = Logs.getLogger();

    private final ScriptStore store;
    private final boolean mixed;
    private ScriptFileStore fileStore;
    private String fileStoreSimpleName;
    private final String storeStoreSimpleName;

    private ScriptMixedStore(ScriptStore store) {
        this.store = store;
        this.storeStoreSimpleName = store.getClass().getSimpleName();
        // A store that already reads files gets no extra file store, so the file system is never
        // searched twice.
        this.mixed = !store.isFileStore();
        if (mixed) {
            fileStore = new ScriptFileStore();
            fileStoreSimpleName = fileStore.getClass().getSimpleName();
        }
    }

    public void setLibFileSystem(LibFileSystem libFileSystem) {
        if (mixed) {
            fileStore.setLibFileSystem(libFileSystem);
        }
        if (store instanceof ScriptFileStore) {
            ((ScriptFileStore) store).setLibFileSystem(libFileSystem);
        }
    }

    @Override
    public boolean isFileStore() {
        return store.isFileStore();
    }

    @Override
    public boolean exists(String path) {
        return (mixed && fileStore.exists(path)) || store.exists(path);
    }

    @Override
    public int exists(String... paths) {
        ThreadStoreCache tsc = ThreadStoreCache.get();
        if (tsc != null) {
            // The "exists" prefix keeps index entries apart from script entries, which share this
            // cache keyed by plain path. Arrays.asList gives a readable key such as "exists[a.js,
            // a/index.js]".
            String key = "exists" + Arrays.asList(paths);
            ScriptInfo sIndex = tsc.get(key);
            if (sIndex != null) {
                // The cached index is stored as the script text of a ScriptInfo, because the cache
                // only holds ScriptInfo values.
                return Integer.parseInt(sIndex.getScript());
            } else {
                Tuple<Integer, Boolean> tp = getExists(paths);
                ScriptInfo si;
                // A hit in the local file store is cached as a const-version entry, and a hit in
                // the wrapped store as an ordinary one.
                if (tp.getValue()) {
                    si = ScriptInfo.constVersion(String.valueOf(tp.getKey()), "");
                } else {
                    si = new ScriptInfo(String.valueOf(tp.getKey()), "");
                }
                tsc.set(key, si);
                return tp.getKey();
            }
        }
        return getExists(paths).getKey();
    }

    private Tuple<Integer, Boolean> getExists(String... paths) {
        int p = -1;
        if (mixed) {
            p = fileStore.exists(paths);
        }
        boolean constVersion;
        // The wrapped store is asked only if no local file matched. The flag records which store
        // supplied the index. For example, if the file store returns 0, the result is (0, true).
        // If it returns -1 and the wrapped store returns 2, the result is (2, false).
        if (p == -1) {
            p = store.exists(paths);
            constVersion = false;
        } else{
            constVersion = true;
        }
        return new Tuple<>(p, constVersion);
    }

    @Override
    public ScriptInfo load(String path) {
        // Only non-null package.json results are kept globally, so a missing file is looked up
        // again on every call.
        if (path.endsWith("package.json")) {
            Map<String, ScriptInfo> cache = GlobalCache.get().getStoreFileCache();
            ScriptInfo si = cache.get(path);
            if (si == null) {
                si = doLoad(path);
                if (si != null) {
                    cache.put(path, si);
                }
            }
            return si;
        }
        return doLoad(path);
    }

    private ScriptInfo doLoad(String path) {
        Supplier<ScriptInfo> sp = () -> {
            ScriptInfo info = null;
            if (mixed) {
                // Any failure in the local file read, including a missing file, is ignored so that
                // loading falls through to the wrapped store.
                try {
                    logger.info("#load by " + fileStoreSimpleName + ' ' + path);
                    info = fileStore.load(path);
                } catch (Exception ignored) {
                    // fall back to the wrapped store
                }
            }
            if (info == null) {
                logger.info("#load by " + storeStoreSimpleName + ' ' + path);
                info = store.load(path);
            }
            return info;
        };
        ThreadStoreCache tsc = ThreadStoreCache.get();
        if (tsc != null) {
            ScriptInfo si = tsc.get(path);
            if (si == null) {
                si = sp.get();
                tsc.set(path, si);
            }
            return si;
        } else {
            return sp.get();
        }
    }

    @Override
    public List<String> listModuleTypes(String... modules) {
        // The TreeSet removes types reported by both stores and sorts the combined result.
        Set<String> ret = new TreeSet<>();
        if (mixed) {
            ret.addAll(fileStore.listModuleTypes(modules));
        }
        // A failure in the wrapped store is logged and dropped, so the local file types are still
        // returned.
        try {
            ret.addAll(store.listModuleTypes(modules));
        } catch (Exception e) {
            logger.warn("listModuleTypes: " + e.getMessage());
        }
        return new ArrayList<>(ret);
    }

    @Override
    public String toString() {
        return "{mixed=" + mixed +
                ", store=" + (store == null ? "" : store.getClass().getSimpleName()) +
                ", fileStore=" + (fileStore == null ? "" : fileStore.getClass().getSimpleName()) + '}';
    }
}
