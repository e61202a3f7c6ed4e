/*
 * Tracks a version string per script path, where a path may have an alias that shares its version.
 * Every public call first formats its paths through ScriptPathFormat, so alias maps and store keys
 * always hold formatted paths. Aliases are kept both ways in two maps, and setVersion, getVersion
 * and clearVersion act on a path and, when one exists, on its alias. Versions live in a store
 * picked once at class load from a system property, and constant-version modules are routed to the
 * in-memory store.
 */
package kd.sdk.kingscript.lib.version;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.ScriptPathFormat;

/**
 * 脚本版本管理管理器
 */
public class ScriptVersionManager {

    /**
     * Maps a path to the path given as its same path; antiPathMap holds the reverse, so an alias
     * lookup works from either side.
     */
    private static final Map<String, String> pathMap = new ConcurrentHashMap<>();
    private static final Map<String, String> antiPathMap = new ConcurrentHashMap<>();
    private static ScriptVersionStore store;

    static {
        // A named store class must load and have a public no-argument constructor; any failure is
        // rethrown as ScriptException during static initialisation, so loading this class fails.
        String storeClassName = System.getProperty("kingscript.script.version.store");
        if (storeClassName != null && !storeClassName.isEmpty()) {
            try {
                Class<?> cls = Class.forName(storeClassName);
                store = (ScriptVersionStore) cls.newInstance();
            } catch (Exception ex) {
                throw new ScriptException(ex);
            }
        } else {
            store = LocalMemoryScriptVersionStore.INSTANCE;
        }
    }

    /**
     * 设置原始路径的关系
     *
     * @param libModules 传空表示使用当前规则
     */
    public static void setSamePath(String path, String samePath, Collection<LibModule> libModules) {
        path = ScriptPathFormat.format(path, libModules);
        samePath = ScriptPathFormat.format(samePath, libModules);
        // Paths that are equal after formatting are not recorded, so a path never aliases itself.
        if (!path.equals(samePath)) {
            pathMap.put(path, samePath);
            antiPathMap.put(samePath, path);
        }
    }

    /**
     * 获取与当前路径相等的原始路径
     *
     * @param libModules 传空表示使用当前规则
     * @return 当存在同名路径时 返回路径值， 否则 返回 null
     */
    public static String getSamePath(String anyPath, Collection<LibModule> libModules) {
        anyPath = ScriptPathFormat.format(anyPath, libModules);
        String path = pathMap.get(anyPath);
        // Example: after setSamePath("a", "b"), with formatting leaving both unchanged, querying
        // "a" hits pathMap and returns "b", while "b" misses pathMap and antiPathMap returns "a".
        if (path == null) {
            path = antiPathMap.get(anyPath);
        }
        return path;
    }


    /**
     * 设置源文件路径的版本
     *
     * @param scriptPath path通常是源文件路径，文件可以是js，json，txt类型
     * @param version    版本
     * @param libModules 传空表示使用当前规则
     */
    public static void setVersion(String scriptPath, String version, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        ss.setVersion(scriptPath, version);
        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null) {
            ss.setVersion(samePath, version);
        }
    }

    /**
     * 获取源文件路径的版本
     *
     * @param libModules 传空表示使用当前规则
     * @return 版本，不存在时返回空字符串
     */
    public static String getVersion(String scriptPath, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        String version = ss.getVersion(scriptPath);
        // The alias is consulted only when the path itself has no version; a miss on both gives an
        // empty string, never null.
        if (version == null) {
            String samePath = getSamePath(scriptPath, libModules);
            if (samePath != null) {
                version = ss.getVersion(samePath);
            }
        }
        return version == null ? "" : version;
    }

    /**
     * 清理源文件路径的版本
     *
     * @param libModules 传空表示使用当前规则
     */
    public static void clearVersion(String scriptPath, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        ss.clearVersion(scriptPath);
        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null) {
            ss.clearVersion(samePath);
        }
    }

    private static ScriptVersionStore getScriptVersionStore(String scriptPath, Collection<LibModule> libModules) {
        // With the default in-memory store there is nothing to route, so the alias and
        // constant-version checks are skipped.
        if (store == LocalMemoryScriptVersionStore.INSTANCE) {
            return store;
        }
        // A constant-version module, matched on the path or on its alias, keeps its version in
        // local memory even when an external store is configured.
        if (ModuleExports.isConstVersionModule(scriptPath)) {
            return LocalMemoryScriptVersionStore.INSTANCE;
        }
        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null && ModuleExports.isConstVersionModule(samePath)) {
            return LocalMemoryScriptVersionStore.INSTANCE;
        }
        return store;
    }

    public static void clearAllIfLocalMemoryStore() {
        // Does nothing when an external store is configured, leaving its versions and the alias
        // maps untouched.
        if (store == LocalMemoryScriptVersionStore.INSTANCE) {
            LocalMemoryScriptVersionStore.INSTANCE.clearAll();
            pathMap.clear();
            antiPathMap.clear();
        }
    }
}
