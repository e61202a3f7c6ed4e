/*
 * Stores scripts by path in an in-memory sorted map behind the ScriptStore lookups. exists, load
 * and listModuleTypes all read through the overridable query and queryPaths, so a subclass that
 * replaces those two methods changes every read. Saving a script also records its version with
 * ScriptVersionManager.
 */
package kd.sdk.kingscript.lib.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

/**
 * 数据库脚本存储: 按路径保存脚本及其版本(kingscript.store=DB)。
 * 本类把记录保存在进程内存中; 平台以 kingscript.store.db.class 指定的子类改写 query/queryPaths 读取其脚本表。
 * 保存新版本时同步脚本版本, 已加载的旧版本随之失效。
 */
public class ScriptDBStore implements ScriptStore {

    /**
     * TreeMap keeps the paths sorted, so queryPaths and therefore listModuleTypes return them in
     * order; TreeMap is not thread-safe, so every access synchronizes on it.
     */
    private final Map<String, ScriptInfo> rows = new TreeMap<>();

    /**
     * The script stored under the path, or null.
     */
    protected ScriptInfo query(String path) {
        synchronized (rows) {
            return rows.get(path);
        }
    }

    /**
     * All stored paths.
     */
    protected List<String> queryPaths() {
        synchronized (rows) {
            return new ArrayList<>(rows.keySet());
        }
    }

    public void save(String path, String script, String version) {
        synchronized (rows) {
            rows.put(path, new ScriptInfo(script, version));
        }
        // The version is recorded after the row is stored and outside the lock.
        ScriptVersionManager.setVersion(path, version, null);
    }

    @Override
    public int exists(String... paths) {
        // Returns the index of the first candidate that is stored. With only "b.ts" stored,
        // exists("a.ts", "b.ts") gives 1. It gives -1 when none is stored or when no path is
        // passed.
        for (int i = 0; i < paths.length; i++) {
            if (query(paths[i]) != null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ScriptInfo load(String path) {
        return query(path);
    }

    /**
     * Type files are the stored ".ts" paths below each module, listed as "path&v=version".
     */
    @Override
    public List<String> listModuleTypes(String... modules) {
        List<String> list = new ArrayList<>();
        for (String path : queryPaths()) {
            for (String module : modules) {
                // The '/' suffix stops module "ab" from matching "abc/x.ts", and the ".ts" check
                // ignores case. break adds a path only once even when several modules match; each
                // hit costs a second query to read its version.
                if (path.startsWith(module + '/') && path.toLowerCase().endsWith(".ts")) {
                    list.add(path + "&v=" + query(path).getVersion());
                    break;
                }
            }
        }
        return list;
    }
}
